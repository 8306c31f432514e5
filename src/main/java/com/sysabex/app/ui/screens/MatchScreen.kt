package com.sysabex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.sysabex.app.data.GuruViewModel
import com.sysabex.app.data.MatchRes
import com.sysabex.app.ui.PrimaryButton
import com.sysabex.app.ui.theme.cream
import com.sysabex.app.ui.theme.ink
import com.sysabex.app.ui.theme.muted
import com.sysabex.app.ui.theme.pink
import com.sysabex.app.ui.theme.saffron
import kotlinx.coroutines.launch

/**
 * Kundli match: birth details of two people, matched by the server. [embedded] leaves out the
 * back header, for use inside a tab.
 */
@Composable
fun MatchScreen(vm: GuruViewModel, nav: NavController, embedded: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val boy = remember { PersonState() }
    val girl = remember { PersonState() }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<MatchRes?>(null) }

    Column(Modifier.fillMaxSize().background(cream).then(if (embedded) Modifier else Modifier.statusBarsPadding())) {
        if (!embedded) {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = ink, modifier = Modifier.clickable { nav.popBackStack() })
                Spacer(Modifier.width(12.dp))
                Text("Kundli match", fontWeight = FontWeight.SemiBold, fontSize = 18.sp, color = ink)
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            PersonForm("Boy", boy)
            Spacer(Modifier.height(12.dp))
            PersonForm("Girl", girl)
            Spacer(Modifier.height(16.dp))
            PrimaryButton("Match", enabled = !loading.value) {
                scope.launch { matchRequest(vm, loading, error, boy, girl, context, result) }
            }
            Spacer(Modifier.height(12.dp))
            if (loading.value) CircularProgressIndicator(color = saffron, modifier = Modifier.align(Alignment.CenterHorizontally))
            error.value?.let { Text(it, color = pink, fontSize = 13.sp) }
            result.value?.let { MatchResult(it) }
        }
    }
}

@Composable
private fun PersonForm(title: String, p: PersonState) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp)) {
        Text(title, color = ink, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(p.name, { p.name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            NumberField("DD", p.dd, Modifier.weight(1f)) { p.dd = it }
            NumberField("MM", p.mm, Modifier.weight(1f)) { p.mm = it }
            NumberField("YYYY", p.yyyy, Modifier.weight(1.4f)) { p.yyyy = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            NumberField("Hour", p.hh, Modifier.weight(1f)) { p.hh = it }
            NumberField("Min", p.mi, Modifier.weight(1f)) { p.mi = it }
            Text(
                if (p.pm) "PM" else "AM", color = saffron, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { p.pm = !p.pm }.padding(12.dp),
            )
        }
        Row(Modifier.clickable { p.timeKnown = !p.timeKnown }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = p.timeKnown, onCheckedChange = { p.timeKnown = it })
            Text("Time known", color = muted, fontSize = 13.sp)
        }
        OutlinedTextField(p.place, { p.place = it }, Modifier.fillMaxWidth(), label = { Text("Place") }, singleLine = true)
    }
}

@Composable
private fun NumberField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, { v -> onChange(v.filter { it.isDigit() }) }, modifier,
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )

@Composable
private fun MatchResult(r: MatchRes) {
    val verdictColor = runCatching { Color(android.graphics.Color.parseColor(r.verdictColor)) }.getOrDefault(saffron)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(14.dp)) {
        Text("${r.total ?: 0}/${r.max ?: 36}", color = ink, fontWeight = FontWeight.Bold, fontSize = 28.sp)
        r.verdict?.let { Text(it, color = verdictColor, fontWeight = FontWeight.SemiBold, fontSize = 15.sp) }
        Spacer(Modifier.height(8.dp))
        r.kootas.orEmpty().forEach { k ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                Text(k.name, color = muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("${k.points}/${k.max}", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("Doshas: ${r.doshas.orEmpty().ifEmpty { listOf("None") }.joinToString(", ")}", color = ink, fontSize = 13.sp)
        Text("Manglik: ${if (r.manglik == true) "Yes" else "No"}", color = ink, fontSize = 13.sp)
        r.narrative?.let { Spacer(Modifier.height(8.dp)); Text(it, color = muted, fontSize = 13.sp, lineHeight = 19.sp) }
    }
}
