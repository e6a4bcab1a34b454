/* Stand-in for the Baidu search SDK's CityInfo (a city suggested for a keyword). The stand-in search makes no city suggestions, so its lists stay empty. */
package com.baidu.mapapi.search.core;

public class CityInfo {
}
