/* Stand-in for the Baidu search SDK's SuggestionSearch. The app only declares a field of this type and never searches with it. */
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {
}
