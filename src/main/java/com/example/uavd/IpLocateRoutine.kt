/*
 * Returns the location the IP geolocator reports, which may be null.
 */
package com.example.uavd

import com.example.uavd.data.IpGeolocator
import com.example.uavd.geo.LatLng

suspend fun ipLocateRoutine(ipGeo: IpGeolocator): LatLng? = ipGeo.locate()
