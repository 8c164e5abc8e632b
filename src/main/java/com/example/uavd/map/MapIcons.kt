/*
 * Supplies the glyphs drawn inside the map's round control buttons. Five are Material icons whose
 * content description comes from a string resource, and the zoom-out glyph is plain text. Tests
 * find the buttons through these descriptions, so changing a resource string changes how the
 * buttons are found.
 */
package com.example.uavd.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.uavd.R

// Glyphs of the round map buttons; each carries its spoken description.
@Composable internal fun ZoomInIcon() = Icon(Icons.Filled.Add, stringResource(R.string.cd_zoom_in))

/**
 * A minus sign drawn as text, with no content description; tests find this button by that text
 * instead.
 */
@Composable internal fun ZoomOutIcon() = Text("−")

@Composable internal fun LocateIcon() = Icon(Icons.Filled.LocationOn, stringResource(R.string.cd_locate))

@Composable internal fun NorthIcon() = Icon(Icons.Filled.KeyboardArrowUp, stringResource(R.string.cd_north))

@Composable internal fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.action_back))

@Composable internal fun MenuIcon() = Icon(Icons.Filled.Menu, stringResource(R.string.cd_menu))
