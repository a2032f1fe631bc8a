package com.fenvitec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// First-run privacy consent. Stored on-device only.
object Consent {
    const val VERSION = 1 // bump to re-prompt after a meaningful policy change
    const val PRIVACY_URL = "https://policy.example/privacy"

    val accepted = mutableStateOf(false)
    val ads = mutableStateOf(false) // off unless explicitly enabled here

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("tayf_consent", Context.MODE_PRIVATE)

    fun load(c: Context) {
        val p = prefs(c)
        // A stored version below VERSION counts as not accepted, so raising VERSION re-prompts.
        accepted.value = p.getInt("v", 0) >= VERSION && p.getBoolean("accepted", false)
        // Ads stay off whenever consent is not current, even if "ads" was stored true.
        ads.value = accepted.value && p.getBoolean("ads", false)
    }

    fun accept(c: Context, adsOn: Boolean) {
        prefs(c).edit()
            .putInt("v", VERSION)
            .putBoolean("accepted", true)
            .putBoolean("ads", adsOn)
            .putLong("ts", System.currentTimeMillis())
            .apply()
        accepted.value = true
        ads.value = adsOn
    }

    fun setAds(c: Context, on: Boolean) {
        // This writes even without consent, but load masks it until consent is accepted.
        prefs(c).edit().putBoolean("ads", on).apply()
        ads.value = on
    }

    fun clear(c: Context) {
        prefs(c).edit().clear().apply()
        accepted.value = false
        ads.value = false
    }

    fun openPrivacy(c: Context) {
        // If no app can handle the view intent, the failure is swallowed and nothing opens.
        try {
            // NEW_TASK lets this start from a non-Activity context.
            c.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }
}

/*
 * Builds three Compose pieces for first-run consent, the ads setting and account deletion, and
 * each picks its English or Arabic strings from the ar flag it is given. ConsentScreen keeps the
 * ads choice in local state and hands it to Consent.accept only when the user agrees, while
 * declining just calls onDecline. AdChoicesRow has no state of its own: it reads Consent.ads and
 * sends every flip to Consent.setAds. DeleteAccountSection drives a confirm dialog through four
 * remembered values, where a busy flag locks the dialog while Api.deleteAccount runs in a
 * coroutine and a failure unlocks it for retry.
 */

/**
 * First-open consent screen: explains how data is handled and collects the
 * optional ads choice before the user agrees or declines.
 */
@Composable
fun ConsentScreen(ar: Boolean, onLang: (Boolean) -> Unit, onDecline: () -> Unit) {
    // Returns arText when ar is true, otherwise en. Both arguments are built on every call, so
    // t("Delete", "حذف") with ar false yields "Delete".
    fun t(en: String, arText: String) = if (ar) arText else en

    val ctx = LocalContext.current
    // The choice starts off and stays local to this screen until the agree button passes it on.
    // Because remember has no key, the choice survives recompositions caused by the language
    // toggle.
    var ads by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TayfColors.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 22.dp, vertical = 16.dp)
    ) {
        // Tiny language toggle in the corner so an Arabic user can read it.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // The label names the language the user is not currently seeing. Clicking hands !ar to
            // onLang but does not change ar here, so the text only switches once the caller
            // recomposes this screen with the new flag.
            Text(
                if (ar) "English" else "العربية",
                color = TayfColors.blue,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable { onLang(!ar) }
                    .padding(8.dp)
                    .testTag("consent-lang")
            )
        }

        // weight(1f) gives this column the height left after the toggle row and the bottom
        // buttons, so the long text scrolls while agree and decline stay pinned below it.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            TayfoMark(72.dp)
            Spacer(Modifier.height(14.dp))
            Text(
                t("Your data and your choices", "بياناتك واختياراتك"),
                color = TayfColors.white, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(12.dp))
            // The same explanation is kept in both languages, and t chooses between them on each
            // composition.
            Text(
                t(
                    "To work, TAYF stores your account details (name, email, username, photo), your groups, outings and messages. This data is stored and processed on servers outside Egypt.\n\nUnder Egypt's Personal Data Protection Law (No. 151 of 2020) we need your consent. You can ask to delete your account and data at any time from Account > Delete account.",
                    "عشان طيف يشتغل بيخزّن بيانات حسابك (الاسم، الإيميل، اسم المستخدم، الصورة) ومجموعاتك وخروجاتك ورسائلك. البيانات دي بتتخزن وتتعالج على سيرفرات خارج مصر.\n\nوفق قانون حماية البيانات الشخصية المصري (رقم 151 لسنة 2020) محتاجين موافقتك. تقدر تطلب حذف حسابك وبياناتك في أي وقت من الحساب > حذف الحساب."
                ),
                color = TayfColors.muted,
                style = MaterialTheme.typography.bodyLarge
            )

            Spacer(Modifier.height(18.dp))
            // Ads toggle — default OFF.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .glassSurface(RoundedCornerShape(22.dp))
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        t("Show ads (optional)", "عرض إعلانات (اختياري)"),
                        color = TayfColors.white, fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        t(
                            "One banner on Discover, from Google AdMob. If you turn this on, Google receives your device advertising ID and IP address to show and measure ads (Google is also outside Egypt). Off means no ads and nothing sent to Google. Change it any time in Account.",
                            "بنر واحد في استكشف من إعلانات جوجل AdMob. لو شغّلته جوجل بتستلم معرّف الإعلانات في جهازك وعنوان IP لعرض الإعلانات وقياسها (وجوجل كمان خارج مصر). لو سيبته مقفول مفيش إعلانات ومفيش حاجة بتتبعت لجوجل. تقدر تغيّره في أي وقت من الحساب."
                        ),
                        color = TayfColors.muted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Flipping the switch only updates the local ads value, and nothing is passed to
                // Consent until the agree button is pressed.
                Switch(
                    checked = ads,
                    onCheckedChange = { ads = it },
                    modifier = Modifier.testTag("consent-ads-switch")
                )
            }

            Spacer(Modifier.height(14.dp))
            // The link passes the composition's context to Consent.openPrivacy, which is the only
            // effect of clicking it.
            Text(
                t("Read the privacy policy", "اقرأ سياسة الخصوصية"),
                modifier = Modifier.clickable { Consent.openPrivacy(ctx) },
                color = TayfColors.blue,
                textDecoration = TextDecoration.Underline
            )
        }

        Spacer(Modifier.height(12.dp))
        // This screen has no accept callback. It only hands Consent.accept the context and the
        // switch value at click time, for example false if the user never touched the switch.
        Button(
            onClick = { Consent.accept(ctx, ads) },
            modifier = Modifier.fillMaxWidth().height(52.dp).testTag("consent-accept"),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = TayfColors.blue, contentColor = Color(0xff07070f))
        ) { Text(t("I agree and continue", "موافق وأكمل"), fontWeight = FontWeight.Bold) }
        // Declining makes no Consent call, so the local ads choice is simply dropped.
        TextButton(
            onClick = onDecline,
            modifier = Modifier.fillMaxWidth().testTag("consent-decline")
        ) { Text(t("No thanks, close the app", "لا شكراً، اقفل التطبيق"), color = TayfColors.muted) }
    }
}

/**
 * Ad-choices row: one switch bound to [Consent.ads].
 */
@Composable
fun AdChoicesRow(ar: Boolean) {
    val ctx = LocalContext.current
    // Reads Consent.ads through the Compose state delegate, so this row recomposes when that state
    // changes.
    val ads by Consent.ads
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .glassSurface(RoundedCornerShape(26.dp))
            .padding(start = 22.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(if (ar) "الإعلانات" else "Ads", color = TayfColors.white, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge)
            Text(
                if (ar) "قفلها وجوجل ماتستلمش أي حاجة" else "Turn off and nothing is sent to Google",
                color = TayfColors.muted, style = MaterialTheme.typography.bodySmall
            )
        }
        // The checked value always mirrors Consent.ads, so the switch visibly moves only if
        // Consent.setAds updates that state.
        Switch(
            checked = ads,
            onCheckedChange = { Consent.setAds(ctx, it) },
            modifier = Modifier.testTag("settings-ads-switch")
        )
    }
}

// ---- Delete account --------------------------------------------------------

const val DELETE_FLOW_WIRED = false

/** Picks [arText] when [ar] is set, [en] otherwise. */
internal fun localized(ar: Boolean, en: String, arText: String) = if (ar) arText else en

/**
 * Delete-account control: a button that opens a dialog where the user has to
 * type the confirmation word before the account is deleted.
 */
@Composable
fun DeleteAccountSection(ar: Boolean, onDeleted: () -> Unit) {
    fun t(en: String, arText: String) = if (ar) arText else en

    // confirm shows or hides the dialog, typed holds the confirmation input, busy is true while a
    // delete request is in flight, and msg holds the last error or null.
    val confirmState = remember { mutableStateOf(false) }
    var confirm by confirmState
    val typedState = remember { mutableStateOf("") }
    var typed by typedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val scope = rememberCoroutineScope()
    // The required word follows the current language. The check trims the input and ignores case,
    // so " delete " passes in English, while the Arabic word has no case and must match its
    // letters exactly.
    val word = if (ar) "حذف" else "DELETE"

    // Opening the dialog clears typed and msg, so text or an error left from an earlier attempt
    // never carries over.
    TextButton(
        onClick = { confirm = true; typed = ""; msg = null },
        modifier = Modifier.fillMaxWidth().testTag("account-delete")
    ) {
        Text(
            t("Delete account and data", "حذف الحساب والبيانات"),
            color = Color(0xffff6b6b),
            fontWeight = FontWeight.Bold
        )
    }

    if (confirm) {
        // While busy, outside taps and back presses are ignored, so the dialog cannot be closed
        // mid-request.
        AlertDialog(
            onDismissRequest = { if (!busy) confirm = false },
            title = { Text(t("Delete your account?", "تحذف حسابك؟")) },
            text = {
                Column {
                    Text(
                        t(
                            "This permanently deletes your account and the data tied to it (profile, messages you sent, group memberships, photos). It cannot be undone. If you own a group or outing that other people are still in, remove them or hand it over first.",
                            "ده بيحذف حسابك والبيانات المرتبطة بيه نهائياً (البروفايل، الرسائل اللي بعتّها، عضوية المجموعات، الصور). مفيش رجوع. لو إنت صاحب مجموعة أو خروجة فيها ناس لسه، شيلهم أو سلّمها الأول."
                        )
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        t("Type $word to confirm", "اكتب $word للتأكيد"),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The field is disabled while busy, so the input cannot change between
                    // pressing Delete and getting the result.
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        modifier = Modifier.fillMaxWidth().testTag("delete-confirm-field"),
                        enabled = !busy,
                        singleLine = true
                    )
                    // msg is set only by a failed delete and cleared when Delete is pressed or the
                    // dialog is reopened.
                    msg?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = Color(0xffe57373), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            },
            // The buttons are the dialog's own pieces: Delete runs Api.deleteAccount and maps the
            // server's answers (DeleteAccountConfirmContent), Cancel only closes the dialog.
            confirmButton = { DeleteAccountConfirmContent(word, scope, onDeleted, ar, busyState, typedState, msgState, confirmState)() },
            dismissButton = { DeleteAccountCancelContent(busyState, confirmState, ar)() }
        )
    }
}
