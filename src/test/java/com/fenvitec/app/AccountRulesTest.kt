package com.fenvitec.app

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** The rules the consent, sign-in and account jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @get:Rule val rule = BackendRule()
    private val s = Strings(false)

    @After fun out() = Supa.signOut()

    /** An older consent version re-prompts, and the stored ads choice counts only with current consent. */
    @Test fun consentVersionMasksAds() {
        val ctx = rule.context
        ctx.getSharedPreferences("tayf_consent", 0).edit().putInt("v", Consent.VERSION - 1)
            .putBoolean("accepted", true).putBoolean("ads", true).commit()
        Consent.load(ctx)
        assertFalse(Consent.accepted.value || Consent.ads.value)
        Consent.accept(ctx, false)
        Consent.setAds(ctx, true)
        Consent.load(ctx)
        assertTrue(Consent.accepted.value && Consent.ads.value)
        Consent.clear(ctx)
        Consent.load(ctx)
        assertFalse(Consent.accepted.value || Consent.ads.value)
    }

    /** failureText: offline, waits only within 1 s..1 h, and server messages mapped by kind; serverMessage's fallbacks. */
    @Test fun failureTexts() {
        assertEquals(s.noConnection, failureText(NetworkException(IOException("reset")), s))
        assertEquals(s.slowDownIn(30), failureText(RateLimitException(30), s))
        listOf(null, 0, 3601).forEach { assertEquals(s.slowDown, failureText(RateLimitException(it), s)) }
        assertEquals(s.permDenied, failureText(ApiException(403, """{"message":"permission denied for table x"}"""), s))
        assertEquals(s.blockedAction, failureText(ApiException(400, """{"message":"recipient blocked"}"""), s))
        assertEquals(s.actionFailed, failureText(Exception("boom"), s))
        assertEquals("Too busy", serverMessage(Exception("""HTTP 503: {"code":"x","message":"Too busy"}""")))
        assertEquals("HTTP 500: oops", serverMessage(ApiException(500, "oops")))
        assertEquals("error", serverMessage(Exception()))
    }

    /** accountSaveAction: taken and invalid usernames still save the name, a failed photo stops first, offline says so. */
    @Test fun saveNotes() = runBlocking {
        val me = rule.signIn("me@example.com")
        val other = rule.backend.addUser("o@example.com", "secret123")
        rule.backend.table("account_profiles").add(JSONObject().put("id", other).put("username", "taken_name"))
        val message = mutableStateOf("")
        val exists = mutableStateOf(false)
        val saved = mutableStateOf("")
        val draft = mutableStateOf<ByteArray?>(null)
        suspend fun save(handle: String): String {
            accountSaveAction("Mona", s, draft, me, mutableStateOf(false), message, mutableStateOf(true),
                mutableStateOf("female"), exists, mutableStateOf(handle), saved)
            return message.value
        }
        assertEquals(s.nameSavedTaken, save("taken_name"))
        assertTrue(exists.value)
        assertEquals(s.nameSavedInvalid, save("a b"))
        assertEquals(s.nameSaved, save("mona"))
        assertEquals("mona", saved.value)
        // An oversized photo is refused before the name is saved, and the draft stays for a retry.
        draft.value = ByteArray(1_048_577)
        assertEquals(s.photoSaveFailed, save("mona"))
        assertNotNull(draft.value)
        draft.value = null
        rule.backend.stop()
        assertEquals(s.noConnection, save("mona"))
    }

    /** Login reports no connection when the server is unreachable and clears busy. */
    @Test fun loginOffline() = runBlocking {
        rule.backend.stop()
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        LoginScreenLogin({ throw AssertionError("signed in") }, s, mutableStateOf("a@example.com"), mutableStateOf("x"), error, busy).run()
        assertEquals(s.noConnection, error.value)
        assertFalse(busy.value)
    }
}
