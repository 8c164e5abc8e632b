package com.example.uavd.map

import com.example.uavd.geo.LatLng

/** Наблюдатель и азимут в градусах, по которому от него проецируется стрелка. */
data class BearingInput(val observer: LatLng, val azimuthDeg: Double)
