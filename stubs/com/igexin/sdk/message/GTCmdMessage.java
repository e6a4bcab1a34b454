/* Stand-in for the GeTui push SDK's GTCmdMessage (the result of a command such as binding an alias). The stand-in sends no command results. */
package com.igexin.sdk.message;

public class GTCmdMessage {
}
