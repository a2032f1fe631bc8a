/*
 * Supplies every user-facing text of the app in Arabic or English, chosen once by the constructor
 * flag ar. Every getter and function goes through the private helper t, which returns its first
 * argument when ar is true and its second otherwise. The properties use custom getters, so no text
 * is stored and each access makes the choice again. Because ar is a val, switching language needs
 * a new instance. A few functions do more than select text: memberCountLabel formats counts with
 * java.text.NumberFormat and applies Arabic count agreement, mapServerError reduces raw server
 * messages to one of three fixed error texts by substring match, and statusLabel and sectionLabel
 * map known status and section values to labels while passing any other value through unchanged.
 */
package com.fenvitec.app

import java.text.NumberFormat
import java.util.Locale

/**
 * Bilingual strings, Arabic first. Each getter picks the Arabic or English text
 * based on [ar].
 */
class Strings(val ar: Boolean) {

    /**
     * Kotlin evaluates both arguments before the if runs, so interpolated texts such as the ones
     * in updateBody are built in both languages on every call and one of them is discarded.
     */
    private fun t(arabic: String, english: String) = if (ar) arabic else english

    // ── App ────────────────────────────────────────────────────────────────
    val appName get() = "طيف"

    // ── Update notice ──────────────────────────────────────────────────────
    val updateTitle get() = t("تحديث جديد متاح", "Update available")
    /**
     * v is inserted verbatim into both languages with no formatting or checks. For example, v =
     * "2.1" gives "Version 2.1 is ready. …" in English, and an empty v leaves a double space where
     * the version would be.
     */
    fun updateBody(v: String) = t(
        "النسخة $v جاهزة. نزّلها وأكّد التثبيت لما أندرويد يسألك.",
        "Version $v is ready. Download it, then confirm the install when Android asks.",
    )
    /**
     * Together with updateLater, this gives the two choices that follow the title and body above.
     */
    val updateNow get() = t("تحديث", "Update")
    val updateLater get() = t("لاحقًا", "Later")

    // ── Auth ───────────────────────────────────────────────────────────────
    val discover get() = t("اكتشف", "Discover")
    /**
     * These labels sit under the Auth heading, but the texts themselves name areas of the app
     * rather than sign-in steps.
     */
    val forYou get() = t("لك", "For You")
    val chat get() = t("الشات", "Chat")
    val account get() = t("حسابي", "My account")
    val login get() = t("تسجيل الدخول", "Log in")
    val signup get() = t("حساب جديد", "Sign up")
    val email get() = t("الإيميل", "Email")
    val password get() = t("كلمة السر", "Password")
    val checking get() = t("بنراجع حسابك…", "Checking your account…")
    /**
     * This text describes a failure to reach the server; retry and cancel below are the neutral
     * action labels.
     */
    val noConnection get() = t("مفيش اتصال بالسيرفر", "Can't reach the server")
    val retry get() = t("حاول تاني", "Retry")
    val cancel get() = t("إلغاء", "Cancel")

    // ── Groups by link ─────────────────────────────────────────────────────
    val continueStr get() = t("متابعة", "Continue")
    /**
     * Labels for joining a group by link. The texts stress that an invite alone does not make the
     * user a member.
     */
    val joinByLink get() = t("انضمام برابط دعوة", "Join with an invite link")
    val inviteLinkLabel get() = t("لينك الدعوة", "Invite link")
    /**
     * The wording covers the case where the invited user already belongs to the group, as opposed
     * to joinInviteBody for a new joiner.
     */
    val alreadyMember get() = t("أنت عضو في الجروب ده بالفعل.", "You are already a member of this group.")
    val joinInviteBody get() = t(
        "وصلتك دعوة للانضمام للجروب ده. الانضمام باختيارك.",
        "You received an invite to join this group. Joining is your choice.",
    )
    val openGroup get() = t("فتح الجروب", "Open the group")
    val joinGroup get() = t("انضمام للجروب", "Join the group")
    val joinedNotice get() = t("انضميت للجروب.", "You joined the group.")
    val loadingInvite get() = t("جاري تحميل الدعوة", "Loading the invite")
    /**
     * This is the short form; linkBrokenBody below gives the longer explanation (canceled or wrong
     * link).
     */
    val linkBroken get() = t("الرابط مش شغال", "The link does not work")
    val tayfGroup get() = t("جروب طيف", "TAYF group")
    /**
     * The text says that anyone who receives the code or link sees only the group name and joins
     * by choice.
     */
    val qrExplainer get() = t(
        "الرمز ده خاص بالجروب. اللي تمسحه أو تبعتله الرابط يقدر يشوف اسم الجروب وينضم باختياره.",
        "This code is for the group. Whoever you scan it with or send the link to can see the group name and join by their own choice.",
    )
    val shareInvite get() = t("مشاركة الدعوة", "Share the invite")
    /**
     * Label only. This class does not say what happens to earlier links when the code is reset.
     */
    val resetCode get() = t("إعادة تعيين الرمز", "Reset code")
    val inviteToGroup get() = t("دعوة لجروب", "Invite to a group")
    val linkBrokenBody get() = t(
        "رابط الدعوة ده اتلغى أو غلط.",
        "This invite link was canceled or is wrong.",
    )

    val ownerDashboard get() = t("لوحة المالك", "Owner dashboard")
    /**
     * The subtitle says the dashboard shows totals only; the stat labels below name each total.
     */
    val ownerDashboardSubtitle get() = t(
        "أعداد إجمالية بس، من غير أي محتوى خاص أو بيانات شخصية.",
        "Overall totals only, with no private content or personal data.",
    )
    /**
     * Text for an account that is not allowed to open the owner dashboard.
     */
    val ownerNotAvailable get() = t(
        "لوحة المالك مش متاحة للحساب ده.",
        "The owner dashboard is not available for this account.",
    )
    val refreshNumbers get() = t("تحديث الأرقام", "Refresh numbers")
    /**
     * The stat labels run from overall counts (accounts, groups, outings) to counts of items still
     * waiting (review, invites, support replies).
     */
    val statAccounts get() = t("الحسابات", "Accounts")
    val statGroups get() = t("الجروبات", "Groups")
    val statOutings get() = t("الخروجات", "Outings")
    val statOutingsPending get() = t("خروجات مستنية مراجعة", "Outings waiting for review")
    val statGroupInvites get() = t("دعوات جروبات مستنية", "Pending group invites")
    val statOutingInvites get() = t("دعوات خروجات مستنية", "Pending outing invites")
    val statSupportThreads get() = t("محادثات الدعم", "Support conversations")
    val statSupportWaiting get() = t("دعم مستني رد", "Support waiting for a reply")

    // ── Support (owner side) ───────────────────────────────────────────────
    val supportLoadFailed get() = t(
        "محادثات الدعم ما اتحملتش.",
        "Support conversations did not load.",
    )
    /**
     * waitingReply and answeredLabel are the two status labels that the texts give for a support
     * thread.
     */
    val waitingReply get() = t("مستني رد", "Waiting for a reply")
    val answeredLabel get() = t("تم الرد", "Answered")
    val emptyConversation get() = t("محادثة فاضية", "Empty conversation")
    val noSupportThreads get() = t(
        "مفيش محادثات دعم لسه.",
        "No support conversations yet.",
    )
    val backToConversations get() = t("رجوع للمحادثات", "Back to conversations")
    val userLabel get() = t("المستخدم", "User")
    val supportReplyPlaceholder get() = t("اكتب رد الدعم...", "Write the support reply...")
    val loadingDots get() = t("بيتم التحميل...", "Loading...")
    /**
     * The count is formatted with the ar-EG locale in Arabic mode and en-GB otherwise, so
     * separators and digit forms come from that locale's NumberFormat data. The formatted text
     * appears only in branches that show a number.
     */
    fun memberCountLabel(n: Int): String {
        // Arabic number formatting with the ar-EG locale.
        val formatted = NumberFormat
            .getInstance(if (ar) Locale("ar", "EG") else Locale("en", "GB"))
            .format(n)
        // In English, exactly 1 gives the literal "1 member" and any other value gives the
        // formatted number plus "members". For example, 0 gives "0 members" and 1500 gives "1,500
        // members" with en-GB grouping.
        return if (!ar) {
            if (n == 1) "1 member" else "$formatted members"
        } else when {
            // Arabic agreement: singular and dual take no number word.
            n == 1 -> "عضو واحد"
            // Two uses the Arabic dual noun on its own, with no digit, in the same way that one
            // uses its own fixed phrase.
            n == 2 -> "عضوين"
            // Three through ten take the plural noun after the number, and eleven and up fall to
            // the else branch with the singular noun. Only the upper bound is tested, so zero and
            // negative counts also land in this branch.
            n <= 10 -> "$formatted أعضاء"
            else -> "$formatted عضو"
        }
    }
    val signOut get() = t("تسجيل الخروج", "Sign out")
    val messageHint get() = t("رسالة…", "Message…")
    val reply get() = t("رد", "Reply")
    /**
     * Shown with a quoted message. replyUnavailable is the text for a quoted message that cannot
     * be shown.
     */
    val replyingTo get() = t("رد على", "Replying to")
    val replyUnavailable get() = t("الرسالة الأصلية مش متاحة", "Original message unavailable")
    val sendFailed get() = t("فشل الإرسال", "Send failed")
    val noOutings get() = t("مفيش خروجات دلوقتي", "No outings right now")
    val noGroups get() = t("مفيش جروبات لسه", "No groups yet")
    /**
     * This is a separate entry from you further down, and the two use different Arabic spellings.
     */
    val youPrefix get() = t("انت", "You")
    val yesterday get() = t("أمس", "Yesterday")

    // ── Outings and members / moderation ───────────────────────────────────
    val requestJoin get() = t("طلب انضمام للخروجة", "Request to join")
    /**
     * joinSaved describes a request that still waits for the organizer, while joinedNote states
     * that the join is already in place.
     */
    val joinSaved get() = t("اتحفظ طلب الانضمام. مستني قبول المنظم.", "Join request saved. Waiting for the organizer.")
    val joinedNote get() = t("انضمامك محفوظ في الخروجة.", "You're joining this outing.")
    val leaveOuting get() = t("انسحاب من الخروجة", "Leave this outing")
    /**
     * This prompt pairs with leaveConfirmCta and leaveSaved to cover the warning, the confirm
     * button and the result of leaving. The text warns that rejoining needs a new approval.
     */
    val leaveConfirm get() = t(
        "تأكيد الانسحاب؟ الرجوع محتاج موافقة جديدة.",
        "Confirm leaving? Rejoining needs a new approval.",
    )
    val leaveConfirmCta get() = t("تأكيد الانسحاب من الخروجة", "Confirm leaving the outing")
    val leaveSaved get() = t("اتحفظ انسحابك من الخروجة.", "You left the outing.")
    val inviteSomeone get() = t("دعوة شخص للخروجة", "Invite someone")
    /**
     * The hint says the recipient is identified by an account ID that its owner chose to share. It
     * matches inviteIdNote further down.
     */
    val recipientHint get() = t("معرّف حساب يشاركه صاحبه باختياره", "Account ID its owner shares by choice")
    val sendInvite get() = t("إرسال دعوة للخروجة", "Send outing invite")
    /**
     * The text says a saved invite is not yet a join and the other side must accept.
     */
    val inviteSaved get() = t("اتحفظت الدعوة، الطرف التاني لازم يقبل.", "Invite saved. The other side must accept.")
    val cancelOuting get() = t("إلغاء الخروجة", "Cancel outing")
    /**
     * This is the same three-step set as leaving: a warning, then cancelConfirmCta, then
     * cancelSaved. The text says no new joins are accepted after cancelling.
     */
    val cancelConfirm get() = t(
        "تأكيد إلغاء الخروجة؟ مش هيبقى فيه قبول انضمام جديد.",
        "Confirm cancelling? No new joins after this.",
    )
    val cancelConfirmCta get() = t("تأكيد إلغاء الخروجة", "Confirm cancellation")
    val cancelSaved get() = t("اتلغت الخروجة.", "Outing cancelled.")
    val back get() = t("رجوع", "Back")

    /**
     * Titles that tell the two kinds of invitation apart, group and outing.
     */
    val groupInviteTitle get() = t("دعوة جروب", "Group invite")
    val outingInviteTitle get() = t("دعوة خروجة", "Outing invite")

    val latestMsgs get() = t("أحدث الرسايل", "Latest messages")

    // ── Profile / onboarding ───────────────────────────────────────────────
    val profileTitle get() = t("الملف", "Profile")
    val displayNameLabel get() = t("اسم العرض", "Display name")
    val usernameLabel get() = t("اسم المستخدم", "Username")
    /**
     * Text only. It states the username limits (3 to 30 characters, English letters, digits,
     * underscore and dot, no spaces), but no check in this class enforces them.
     */
    val usernameRules get() = t(
        "من ٣ لـ ٣٠، حروف إنجليزية وأرقام و _ و . بس، من غير مسافات.",
        "3 to 30: English letters, digits, _ and . only, no spaces.",
    )
    /**
     * The three states of a username availability check: free, taken and in progress.
     */
    val handleFree get() = t("✓ متاح", "✓ Available")
    val handleTaken get() = t("محجوز", "Taken")
    val handleChecking get() = t("بنراجع…", "Checking…")
    val genderLabel get() = t("الجنس", "Gender")
    val male get() = t("ولد", "Male")
    val female get() = t("بنت", "Female")
    /**
     * The text says that saving needs one of the two gender options below.
     */
    val pickGender get() = t("لازم تختار ولد أو بنت قبل الحفظ.", "Pick male or female before saving.")
    val save get() = t("حفظ", "Save")
    val saving get() = t("جاري الحفظ…", "Saving…")
    val nameSaved get() = t("اتحفظت تعديلات حسابك.", "Your account changes were saved.")
    /**
     * nameSavedTaken and nameSavedInvalid describe partial saves, where the display name was kept
     * but the username was rejected as taken or as breaking the rules.
     */
    val nameSavedTaken get() = t(
        "اتحفظ اسمك، لكن اسم المستخدم ده محجوز. جرّب اسم تاني.",
        "Your name was saved, but that username is taken. Try another one.",
    )
    val nameSavedInvalid get() = t(
        "اتحفظ اسمك، لكن اسم المستخدم لازم يكون من ٣ لـ ٣٠ حرف ومن غير مسافات.",
        "Your name was saved, but the username must be 3 to 30 characters with no spaces.",
    )
    val saveFailed get() = t("تعذر الحفظ. حاول تاني.", "Couldn't save. Try again.")
    val characterTitle get() = t("الشخصية", "Character")
    /**
     * The English text calls the character Tayfo, a different spelling from the TAYF used
     * elsewhere in the English texts.
     */
    val characterNote get() = t(
        "اختار شكل طيف اللي يريحك. بيتغير في كل حتة جوه التطبيق.",
        "Pick the Tayfo look you like. It changes everywhere inside the app.",
    )
    val inviteIdTitle get() = t("معرّف حسابك للدعوات", "Your account ID for invites")
    /**
     * The text says the account ID is not a password, gives no access to the account, and that an
     * invite means nothing until accepted.
     */
    val inviteIdNote get() = t(
        "شاركه باختيارك مع حد عايزه يدعوك لجروب أو خروجة. المعرّف مش كلمة سر، ومش بيدي دخول لحسابك. الدعوة مش انضمام غير لما توافق.",
        "Share it by choice with someone you want to invite you to a group or outing. The ID is not a password and gives no access to your account. An invite is not membership until you accept.",
    )
    val copyId get() = t("نسخ معرّف حسابي", "Copy my account ID")
    val idCopied get() = t("اتنسخ معرّف حسابك. أنت بتختار تشاركه مع مين.", "Your account ID was copied. You choose who to share it with.")
    val collapseOuting get() = t("طيّ الخروجة", "Collapse")
    /**
     * statusLabel uses statusRejected and statusCancelled for the server values "rejected" and
     * "cancelled".
     */
    val statusRejected get() = t("مرفوضة", "Rejected")
    val statusCancelled get() = t("ملغية", "Cancelled")
    val eachPays get() = t("كل شخص مسؤول عن مصاريفه. مفيش دفع أو حجز من التطبيق.", "Everyone covers their own costs. No payment or booking in the app.")
    val budgetLabel get() = t("الميزانية", "Budget")
    val capacityLabel get() = t("الحد الكلي", "Capacity")
    /**
     * n is printed with Kotlin's default Int-to-text conversion, not through NumberFormat as in
     * memberCountLabel. Only n == 1 takes the singular in either language, so 4 gives "4 spots"
     * and 0 gives "0 spots".
     */
    fun spotsLabel(n: Int) = if (ar) "$n ${if (n == 1) "مكان" else "أماكن"}" else "$n ${if (n == 1) "spot" else "spots"}"

    // ── Filters / chips / settings ─────────────────────────────────────────
    val filterHint get() = t("بحث", "Search")
    /**
     * Filter chip labels. chipOutings has the same texts as statOutings but is a separate entry.
     */
    val chipAll get() = t("الكل", "All")
    val chipOutings get() = t("الخروجات", "Outings")
    val chipPeople get() = t("الناس", "People")
    val settingsTitle get() = t("الإعدادات", "Settings")
    val notificationsTitle get() = t("الإشعارات", "Notifications")
    /**
     * One label per notification category: messages, outing updates and invitations.
     */
    val notifMessages get() = t("الرسائل", "Messages")
    val notifOutings get() = t("تحديثات الخروجات", "Outing updates")
    val notifInvites get() = t("الدعوات", "Invitations")
    val appearanceTitle get() = t("المظهر", "Appearance")
    /**
     * The three appearance choices are system, light and dark.
     */
    val appearanceSystem get() = t("النظام", "System")
    val appearanceLight get() = t("فاتح", "Light")
    val appearanceDark get() = t("داكن", "Dark")
    val appIconTitle get() = t("أيقونة التطبيق", "App icon")
    /**
     * Titles for the three legal pages.
     */
    val legalGuidelines get() = t("الإرشادات", "Guidelines")
    val legalTerms get() = t("الشروط والمسؤولية", "Terms & Responsibility")
    val legalPrivacy get() = t("الخصوصية", "Privacy")

    // ── Shared ─────────────────────────────────────────────────────────────
    /** Money is shown in pounds with the Arabic label (ج.م) or its English spelling. */
    val perPerson get() = t("ج.م للفرد", "EGP per person")
    /**
     * The Arabic text uses a feminine form, so it agrees with feminine nouns.
     */
    val unspecified get() = t("غير محددة", "Not set")
    val dayLabel get() = t("اليوم", "Day")
    val propose get() = t("اقترح خروجة", "Propose an outing")
    val newGroup get() = t("جروب جديد", "New group")
    /**
     * Only a suffix; outingsCount below builds full phrases instead.
     */
    val outingsSuffix get() = t("خروجات", "outings")

    /** "3 outings" / "1 outing". Arabic plural rules collapse at one. */
    fun outingsCount(n: String, one: Boolean): String =
        if (one) t("خروجة واحدة", "1 outing") else t("$n خروجات", "$n outings")

    /** Maps a server error message to a localized message. */
    fun mapServerError(msg: String): String = when {
        // Branches are tried in order and the first match wins, so a message containing both
        // "permission denied" and "block" gives permDenied. Matching is a case-insensitive
        // substring test, so "Blocked user" also matches the next branch, and an empty message
        // falls through to actionFailed.
        msg.contains("permission denied", ignoreCase = true) -> permDenied
        // Any occurrence of "block" counts, including inside longer words, and maps to the
        // blockedAction text about new conversations.
        msg.contains("block", ignoreCase = true) -> blockedAction
        else -> actionFailed
    }

    // ── Errors / rate limit ────────────────────────────────────────────────
    val permDenied get() = t(
        "مش مسموح لحسابك بالإجراء ده.",
        "Your account is not allowed to do that.",
    )
    /**
     * This is the fallback for every server message that mapServerError does not recognize.
     */
    val actionFailed get() = t(
        "الإجراء ما نجحش. حاول تاني.",
        "The action did not go through. Try again.",
    )
    /**
     * slowDown is the generic wait text. slowDownIn adds a count when the wait time is known.
     */
    val slowDown get() = t(
        "استنى شوية قبل ما تحاول تاني.",
        "Give it a moment before trying again.",
    )
    /**
     * seconds is inserted as plain Int text in both languages, with no locale formatting. For
     * example, 30 gives "Try again in 30 seconds".
     */
    fun slowDownIn(seconds: Int) = t(
        "استنى $seconds ثانية قبل ما تحاول تاني.",
        "Try again in $seconds seconds.",
    )

    val googleCta get() = t("كمّل بحساب Google", "Continue with Google")
    val emailCta get() = t("أو كمّل بالبريد الإلكتروني", "Or continue with email")
    /**
     * The footer text states the service area and the minimum age that the age texts below also
     * require.
     */
    val footerTag get() = t("القاهرة فقط · ١٨ سنة فأكتر", "Cairo only · 18 and older")

    /**
     * This label hides email sign-in, matching emailCta above, which offers it.
     */
    val emailHide get() = t("إخفاء الدخول بالبريد", "Hide email sign-in")
    val loadOlder get() = t("رسايل أقدم", "Older messages")
    val supportTitle get() = t("دعم طيف", "TAYF Support")
    /**
     * The text says that complaints needing a decision go to the app owner.
     */
    val supportSubtitle get() = t(
        "اسأل عن استخدام التطبيق أو بلّغ عن مشكلة. الشكاوى اللي محتاجة قرار بتتحوّل لصاحب التطبيق.",
        "Ask about using the app or report a problem. Complaints that need a decision go to the app owner.",
    )
    val supportStart get() = t("ابدأ المحادثة", "Start the conversation")
    /**
     * Shown for an empty support conversation, along with the supportStart button.
     */
    val supportEmptyHint get() = t(
        "سيب سؤالك أو بلّغ عن مشكلة هنا.",
        "Leave your question or report a problem here.",
    )
    val supportPlaceholder get() = t("رسالة للدعم...", "Message to support...")
    /**
     * supportLoadError describes a load failure. supportUnavailable describes the whole support
     * channel being down.
     */
    val supportLoadError get() = t("الرسايل ما اتحملتش. حاول تاني.", "The messages did not load. Try again.")
    val supportUnavailable get() = t("قناة الدعم مش متاحة دلوقتي. حاول بعدين.", "The support channel is not available right now. Try later.")
    val supportCta get() = t("كلم دعم طيف", "Contact TAYF Support")

    /**
     * This is the prompt for searching by username. The search texts further down cover failure
     * and empty results.
     */
    val searchByUsername get() = t("ابحث باليوزر نيم", "Search by username")

    // ── My outings / chats / search ────────────────────────────────────────
    val myOutings get() = t("خروجاتي", "My Outings")
    /**
     * chatsTab has the same Arabic text as chat but a different English text ("Chats").
     */
    val chatsTab get() = t("الشات", "Chats")
    val searchTab get() = t("بحث", "Search")
    val newOuting get() = t("+ خروجة جديدة", "+ New outing")
    val nothingHereYet get() = t("لسه مفيش حاجة هنا", "Nothing here yet")
    /**
     * The body text under nothingHereYet for an empty list of the user's outings.
     */
    val myOutingsEmpty get() = t(
        "الخروجات اللي تنضم ليها أو تنظّمها هتظهر هنا.",
        "Outings you join or organize show up here.",
    )
    val noResults get() = t("مفيش نتايج", "No results")
    val findPeople get() = t("لاقي ناس تتكلم معاهم.", "Find people to chat with.")
    /**
     * usernameSearchError describes a failed search, while noSuchUsername describes a search that
     * worked but found no one.
     */
    val usernameSearchError get() = t(
        "تعذر البحث باليوزر نيم. جرّب تاني.",
        "Couldn't search by username. Try again.",
    )
    val noSuchUsername get() = t("مفيش حد باليوزر نيم ده", "No one has this username")
    val conversation get() = t("محادثة", "Conversation")
    /**
     * A fallback label for an account that cannot be shown.
     */
    val accountUnavailable get() = t("حساب غير متاح", "Account unavailable")

    // ── Account photo / profile gate ───────────────────────────────────────
    val changePhoto get() = t("تغيير صورة الحساب", "Change account photo")
    val photoSaved get() = t("اتحفظت الصورة.", "Photo saved.")
    /**
     * The text says the save failed online.
     */
    val photoSaveFailed get() = t(
        "تعذر حفظ الصورة أونلاين. جرّب تاني.",
        "The photo could not be saved online. Try again.",
    )
    val settingUp get() = t("بنجهّز حسابك", "Setting up your account")
    val gateTitle get() = t("كمّل بياناتك الأول.", "Complete your details first.")
    /**
     * The text names the two required items: gender, limited to the two options, and an account
     * photo.
     */
    val gateBody get() = t(
        "عشان تستخدم طيف، لازم تختار جنسك (ولد أو بنت) وتضيف صورة لحسابك. بياناتك دي مطلوبة لكل الأعضاء.",
        "To use TAYF, you must choose your gender (boy or girl) and add a photo to your account. This information is required for all members.",
    )
    val gateContinue get() = t("متابعة", "Continue")

    val ageTitle get() = t("تأكيد السن", "Confirm age")
    /**
     * The text says age is confirmed once and is required for groups and outings.
     */
    val ageNotice get() = t(
        "طيف مخصص للبالغين، ١٨ سنة أو أكتر. لازم تأكد سنك مرة واحدة قبل استخدام الجروبات والخروجات.",
        "TAYF is for adults, 18 or older. You must confirm your age once before using groups and outings.",
    )
    /**
     * The text says the date of birth is used only for the age check and is not saved in the
     * profile.
     */
    val ageBody get() = t(
        "اختار تاريخ ميلادك الحقيقي. التاريخ بيتستخدم للتحقق من السن بس ومش بيتحفظ في بروفايلك.",
        "Choose your real date of birth. The date is only used to check age and is not saved in your profile.",
    )
    val dobLabel get() = t("تاريخ ميلادك", "Your date of birth")
    val ageAttest get() = t(
        "أؤكد إن عمري ١٨ سنة أو أكتر وإن البيانات اللي دخلتها صحيحة",
        "I confirm I am 18 or older and the details I entered are correct",
    )
    val confirming get() = t("جاري التأكيد…", "Confirming…")
    val confirmAge get() = t("تأكيد السن", "Confirm age")
    /**
     * The text lists the two likely causes: a wrong date or an age under 18.
     */
    val attestFailed get() = t(
        "التأكيد ما اكتملش. اتأكد إن التاريخ صحيح وإن عمرك ١٨ سنة أو أكتر وحاول تاني.",
        "Confirmation did not finish. Make sure the date is correct and you are 18 or older, then try again.",
    )
    /**
     * Text for an account whose access is suspended; it points to support on the account page.
     */
    val ageSuspended get() = t(
        "وصول الحساب للخصائص دي موقوف. لو عندك استفسار كلم دعم طيف من صفحة حسابك.",
        "The account's access to these features is suspended. If you have a question, contact TAYF Support from your account page.",
    )
    /**
     * The text says that when status is unknown, restricted features stay locked rather than the
     * account being treated as eligible.
     */
    val ageStatusUnavailable get() = t(
        "حالة الحساب مش متاحة دلوقتي. الخصائص المقيدة مقفولة، ومش هنفترض إن الحساب مؤهل.",
        "Account status is not available right now. Restricted features are locked, and we will not assume the account is eligible.",
    )
    val recheck get() = t("إعادة الفحص", "Re-check")

    /** Pending-send states for a message. */
    val pendingSending get() = t("بتتبعت…", "Sending…")
    /**
     * The failed state says the connection dropped before the message was stored, and resend
     * offers the retry.
     */
    val pendingFailed get() = t("ماتبعتش. الاتصال اتقطع قبل ما تتحفظ.", "Not sent. The connection dropped before it was saved.")
    val resend get() = t("إعادة الإرسال", "Resend")
    val you get() = t("أنت", "You")
    /**
     * A generic fallback label for a member.
     */
    val memberFallback get() = t("عضو", "Member")
    val adminTag get() = t("أدمن", "Admin")
    val groupAdmin get() = t("أدمن الجروب", "Group admin")

    // ── DM first-touch / RPC error text ────────────────────────────────────
    val directConversation get() = t("محادثة مباشرة", "Direct conversation")
    /**
     * Confirms that a direct conversation has been opened.
     */
    val conversationOpened get() = t(
        "المحادثة اتفتحت.",
        "The conversation is open.",
    )
    /**
     * The text speaks of a new conversation, yet mapServerError returns it for any server message
     * containing "block".
     */
    val blockedAction get() = t(
        "الحساب ده مش متاح لمحادثة جديدة.",
        "That account isn't available for a new conversation.",
    )

    // ── Outing form ────────────────────────────────────────────────────────
    val titleHint get() = t("عنوان الخروجة", "Outing title")
    /**
     * The unit is Egyptian pounds per person, matching perPerson.
     */
    val budgetHint get() = t("ميزانية الفرد (جنيه)", "Budget per person (EGP)")
    val peopleHint get() = t("عدد الأفراد", "How many people")
    /**
     * sectionLabel maps "mixed", "boys" and "girls" to these three texts.
     */
    val sectionMixed get() = t("مختلط", "Mixed")
    val sectionBoys get() = t("ولاد", "Boys")
    val sectionGirls get() = t("بنات", "Girls")

    // ── Requests ───────────────────────────────────────────────────────────
    val approved get() = t("معتمدة", "Approved")
    /**
     * statusLabel returns this for "pending" and approved for "approved".
     */
    val pending get() = t("قيد المراجعة", "Pending")

    // ── My invites ─────────────────────────────────────────────────────────
    val hourLabel get() = t("الساعة (0-23) بتوقيت القاهرة", "Hour (0-23), Cairo time")
    val invites get() = t("الدعوات", "Invitations")
    val noInvites get() = t("مفيش دعوات جديدة", "No new invitations")
    /**
     * The two answers to a pending invitation.
     */
    val accept get() = t("قبول", "Accept")
    val decline get() = t("رفض", "Decline")

    // ── Sign-up note ───────────────────────────────────────────────────────
    val checkEmail get() = t(
        "اتفضل بريدك واكدّ الإيميل وبعدها سجل دخولك",
        "Check your inbox, confirm the email, then log in",
    )

    // ── Chat background ────────────────────────────────────────────────────
    val chatBgTitle get() = t("خلفية الشات", "Chat background")
    /**
     * The text says a chosen background picture stays on the phone and is not uploaded.
     */
    val chatBgNote get() = t(
        "الصورة بتتحفظ على موبايلك بس، ومش بتترفع لأي مكان.",
        "The picture stays on your phone only. It is never uploaded.",
    )
    /**
     * Choose and reset texts come in two scopes, for this chat and for all chats.
     */
    val chatBgThisChat get() = t("اختار صورة للشات ده", "Choose a picture for this chat")
    val chatBgAllChats get() = t("اختار صورة لكل الشاتات", "Choose a picture for all chats")
    val chatBgResetChat get() = t("رجّع خلفية الشات ده للأساسية", "Reset this chat to the default")
    val chatBgResetAll get() = t("رجّع كل الخلفيات للأساسية", "Reset all backgrounds to the default")
    /**
     * The text says the chosen picture could not be opened and suggests another one.
     */
    val chatBgFailed get() = t(
        "مقدرتش أفتح الصورة دي. جرب صورة تانية.",
        "Could not open that picture. Try another one.",
    )

    // ── Concept poster + guide ─────────────────────────────────────────────
    val conceptTag get() = t("القاهرة · خروجات وناس", "Cairo · outings and people")
    /**
     * Short poster lines, each chosen by t like every other text.
     */
    val conceptMicro get() = t("كل حكاية بتبدأ بحد", "Every story starts with someone")
    val conceptH1 get() = t(
        "يمكن ناسك هنا.",
        "Maybe your people are here.",
    )
    /**
     * conceptCopy1 and conceptCopy2 are the two lines that follow the headline conceptH1.
     */
    val conceptCopy1 get() = t(
        "قابل وجوه جديدة، وخلّي للويك إند حكاية.",
        "Meet new faces, and give the weekend a story.",
    )
    val conceptCopy2 get() = t(
        "خطوة صغيرة، وبداية مختلفة.",
        "A small step, and a different start.",
    )

    /** Localized label for a status value; unknown values are returned unchanged. */
    fun statusLabel(s: String): String = when (s) {
        "pending" -> pending
        "rejected" -> statusRejected
        "cancelled" -> statusCancelled
        "approved" -> approved
        else -> s
    }

    /** Localized label for a section value; unknown values are returned unchanged. */
    fun sectionLabel(s: String): String = when (s) {
        "mixed" -> sectionMixed
        "girls" -> sectionGirls
        "boys" -> sectionBoys
        else -> s
    }
}
