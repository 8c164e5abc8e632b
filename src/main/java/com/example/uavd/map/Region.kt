/*
 * Plain holder for a named area's bounding box and polygon rings.
 */
package com.example.uavd.map

class Region(val name: String, val bbox: DoubleArray, val polys: List<List<List<DoubleArray>>>)
