/*
 * Provides a debounced settlement search. The typed text lives in saveable state, and every change
 * restarts one effect that clears the old suggestions, waits, and then asks onSearch for new ones.
 * Suggestions appear under the field as tappable rows. A tap resets both the field and the list
 * before handing the hit to the caller.
 */
package com.example.uavd.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.uavd.R
import com.example.uavd.data.SettlementHit
import kotlinx.coroutines.delay

private val clearSearchIcon: @Composable (() -> Unit) = {
                        Icon(
                            painter = painterResource(R.drawable.ic_close),
                            contentDescription = stringResource(R.string.cd_search_clear),
                        )
                    }

/**
 * Settlement search field with suggestions: from two typed characters on, [onSearch] runs after a
 * short pause; picking a suggestion clears the field and hands the hit to [onPick].
 */
@Composable
fun SettlementSearchBar(
    onSearch: suspend (String) -> List<SettlementHit>,
    onPick: (SettlementHit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saved across recreation, unlike hits. After recreation the restored query restarts the
    // effect, which fetches the hits again.
    var query by rememberSaveable { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<SettlementHit>>(emptyList()) }
    // Each new query cancels the previous run, so delay(300) acts as the debounce: typing "ab" and
    // then "abc" within 300 ms searches only "abc". Hits are cleared first, so suggestions for
    // older text never stay under newer text. Input under two characters after trimming, such as "
    // a ", searches nothing.
    LaunchedEffect(query) {
        hits = emptyList()
        val q = query.trim()
        if (q.length < 2) return@LaunchedEffect
        delay(300)
        hits = onSearch(q)
    }
    Column(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.search_hint)) },
            trailingIcon = if (query.isEmpty()) null else { { IconButton(onClick = { query = "" }, content = clearSearchIcon) } },
            shape = RoundedCornerShape(24.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surface,
                unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            ),
        )
        // The list shows only while hits is non-empty, so an empty result looks the same as a
        // search still waiting.
        if (hits.isNotEmpty()) Surface(shape = RoundedCornerShape(12.dp), shadowElevation = 4.dp, modifier = Modifier.padding(top = 4.dp)) {
            Column(Modifier.fillMaxWidth()) {
                for (hit in hits) {
                    // Null parts are dropped: a name and region give "name, region", and a null
                    // region gives just the name.
                    Text(
                        listOfNotNull(hit.name, hit.region).joinToString(", "),
                        modifier = Modifier.fillMaxWidth()
                            .clickable { query = ""; hits = emptyList(); onPick(hit) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
