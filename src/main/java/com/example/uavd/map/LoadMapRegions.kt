/*
 * Private suspending helper that hands the context to Regions.load.
 */
package com.example.uavd.map

import android.content.Context

private suspend fun loadMapRegions(context: Context) = Regions.load(context)
