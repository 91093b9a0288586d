package com.quadarix.tecrisi.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Small helpers that read and write Compose state values used by the licencia screen,
// plus a helper that reads a string field from a JSON object.

private fun readJsonState1(state: MutableState<JSONObject?>): JSONObject? = state.value

/**
 * Reading value inside a composable subscribes that scope to later writes. The result may be null,
 * and callers must handle that.
 */
private fun readStringState4(state: MutableState<String?>): String? = state.value

private fun readStringState7(state: MutableState<String?>): String? = state.value

private fun readStringState10(state: MutableState<String?>): String? = state.value

private fun readStringState13(state: MutableState<String?>): String? = state.value

private fun readFlagState16(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning value notifies Compose, so any composition that read this flag is scheduled to
 * recompose.
 */
private fun writeFlagState17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState19(state: MutableState<String?>): String? = state.value

private fun readStringState22(state: MutableState<String?>): String? = state.value

private fun readIntState25(state: MutableState<Int?>): Int? = state.value

private fun readFlagState28(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState31(state: MutableState<String?>): String? = state.value

private fun readFlagState34(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState37(state: MutableState<String?>): String? = state.value

private fun readStringState40(state: MutableState<String?>): String? = state.value

private fun readStringState43(state: MutableState<String?>): String? = state.value

private fun readStringState46(state: MutableState<String?>): String? = state.value

private fun readStringState49(state: MutableState<String?>): String? = state.value

private fun readStringState52(state: MutableState<String?>): String? = state.value

private fun readStringState55(state: MutableState<String?>): String? = state.value

private fun readUriState58(state: MutableState<Uri?>): Uri? = state.value

/**
 * Returns the array held in state as is, so changing its contents does not notify Compose.
 */
private fun readBytesState61(state: MutableState<ByteArray?>): ByteArray? = state.value

private fun readStringState64(state: MutableState<String?>): String? = state.value

private fun readStringState67(state: MutableState<String?>): String? = state.value

/**
 * Returns "" rather than null, so callers get a non-null String even when the field is absent.
 */
private fun texto(obj: JSONObject, key: String): String {
    // isNull is true both for a missing key and for an explicit JSON null, so both give "".
    // Without it, optString would turn an explicit null into the text "null".
    return if (obj.isNull(key)) "" else obj.optString(key)
}
