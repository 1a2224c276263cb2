/*
 * Drives the app's chat screens for the signed-in test user from end to end under Robolectric.
 * Each test resets the backend and data through AppRun.stubs, signs in through the UI, and opens
 * the chat tab or a deep link. Sent messages are checked by reading the direct-message collection
 * back from Firestore. Replies are written straight into that collection, so the open screen must
 * show them with no action in the app. Uploads are compared byte for byte with the files the
 * storage server writes under the stub.storage.dir folder.
 */
package com.seltafen.fitness.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.MimeTypeMap
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.seltafen.fitness.AppRun
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.chat.ChatGroupDetailFragment
import com.seltafen.fitness.modules.chat.legacy.local.cells.SenderChatCell
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.ui.chat.AudioChatPlayerFragment
import com.seltafen.fitness.ui.chat.ChatPagedFragment
import com.seltafen.fitness.ui.chat.ImagePreviewPagedFragment
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import com.seltafen.fitness.AppTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * AppTestRunner gives each test a fresh sandbox, so the app objects of one sign-in are not reused
 * by the next test.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    /**
     * The uid of the signed-in test user. Its messages and uploaded files all sit under
     * demo_trainer:<uid>.
     */
    private val alexUid = "903b8054e187ab6dfbc2f0705663fd1a"
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * This is a getter rather than a stored value, so each use goes through
     * FirebaseFirestore.getInstance after the test has reset it.
     */
    private val directMessages get() = db.collection("user_profiles/demo_trainer:$alexUid/messages")

    /**
     * The app starts Koin. Stopping it after each test lets the next test's App.onCreate start it
     * again.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * Set by chat(). The image and voice tests read the intents started for a result from this
     * activity.
     */
    private lateinit var home: Activity

    /** Alex signed in, on the chat tab (a tap on the bottom navigation's Chat item). */
    private fun chat(): View {
        AppRun.stubs()
        home = AppRun.signIn("alex.active@example.com", "Str0ngPass!")
        home.findViewById<View>(R.id.launcher_chat).performClick()
        // Returns the chat page's root view, once it is shown and its messages have had time to
        // load.
        return page(home)
    }

    /** The chat page [link] opens, for a signed-in user. */
    private fun open(link: String): View = page(AppRun.start(link))

    /**
     * Waits up to 10 s for the chat fragment, then runs the app for one more second so the list
     * can fill from Firestore.
     */
    private fun page(home: Activity): View {
        val view = AppRun.shown(home, ChatPagedFragment::class.java).requireView()
        AppRun.idle(1000)
        return view
    }

    /**
     * The message list. Rows are looked up in it by their tvMessage text.
     */
    private fun list(chat: View) = chat.findViewById<RecyclerView>(R.id.rvChat)

    /** The messages the list shows, newest first (the list is laid out bottom up). */
    private fun shown(chat: View): List<String> = (0 until list(chat).childCount)
        .map { list(chat).getChildAt(it) }.sortedBy { list(chat).getChildAdapterPosition(it) }
        .map { it.findViewById<TextView>(R.id.tvMessage).text.toString() }

    /**
     * Only rows that are laid out are children. first throws NoSuchElementException when the text
     * is off screen, which is why one test scrolls first.
     */
    private fun row(chat: View, text: String): View = (0 until list(chat).childCount).map { list(chat).getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tvMessage).text.toString() == text }

    @Test
    fun sendsAMessageToTheCoachAndSeesTheReply() {
        val chat = chat()
        // The newest message of the seeded conversation is the trainer's question.
        assertEquals("How did today's session feel?", shown(chat).first())

        chat.findViewById<EditText>(R.id.etMessage).setText("Felt strong, thanks!")
        // The send button writes the typed text as a message.
        chat.findViewById<View>(R.id.ivSend).performClick()
        AppRun.idle(1000)

        // Read back from Firestore. single also proves the send wrote exactly one document with
        // that body.
        val sent = directMessages.get().result.documents.single { it.get("body") == "Felt strong, thanks!" }
        assertEquals(alexUid, sent.get("authorId"))
        assertEquals("text", sent.get("type"))
        assertEquals("Felt strong, thanks!", shown(chat).first())
        // Sending clears the input field.
        assertEquals("", chat.findViewById<EditText>(R.id.etMessage).text.toString())

        // The reply is written straight into the collection, as the other side's app would write
        // it. The open chat must then show it without any action in the app.
        directMessages.document().set(mapOf("authorId" to "demo_trainer", "staffId" to "demo_trainer", "body" to "Great, add a set next time.",
            "type" to "text", "timestamp" to Timestamp.now()))
        AppRun.idle(1000)
        // The reply now comes first, just above the message sent.
        assertEquals(listOf("Great, add a set next time.", "Felt strong, thanks!"), shown(chat).take(2))
        // the reply is laid out as a received message, Alex's own as a sent one
        assertNotNull(row(chat, "Great, add a set next time.").findViewById(R.id.tvMessageAuthor))
        // findViewById returns null when a layout lacks the view, so these two checks also tell
        // the received layout from the sent one.
        assertNotNull(row(chat, "Felt strong, thanks!").findViewById(R.id.ivMessageStatus))
    }

    /**
     * Fails unless exactly one message of that type exists, so each upload test sends only one.
     */
    private fun sent(type: String) = directMessages.get().result.documents.single { it.get("type") == type }

    /**
     * The storage server writes each upload as a file under the stub.storage.dir folder, at the
     * object's path.
     */
    private fun stored(path: String) = File(System.getProperty("stub.storage.dir"), path).readBytes()

    @Test
    fun aPickedImageIsUploadedAndSentToTheCoach() {
        val chat = chat()
        val picked = File(AppRun.app.cacheDir, "picked.png")
        // The image is 40 by 30 pixels, so the stored aspect should be 40 / 30 ≈ 1.33.
        FileOutputStream(picked).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Robolectric's MimeTypeMap has no mappings by default. This one lets the app treat the
        // picked .png as image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // Granted before the attachment menu opens, so no permission step comes between the click
        // and the gallery.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        chat.findViewById<View>(R.id.ivAttachment).performClick()
        chat.findViewById<View>(R.id.layoutPickGalleryPhoto).performClick()
        // the gallery answers with the picked file
        val gallery = shadowOf(home).nextStartedActivityForResult
        // The result carries the picked file's Uri. It is sent back with the request intent so the
        // app matches it to its own call.
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Send on the preview uploads the image and writes the message.
        AppRun.shown(home, ImagePreviewPagedFragment::class.java).requireView().findViewById<View>(R.id.ivSend).performClick()
        AppRun.idle(1500)

        val media = sent("image").get("media") as Map<*, *>
        // aspect is width over height, checked within 0.01.
        assertEquals(40.0 / 30.0, (media["aspect"] as Number).toDouble(), 0.01)
        // The upload matches the picked file byte for byte and is stored in the chat's original
        // folder under its identifier.
        assertArrayEquals(picked.readBytes(), stored("user_profiles/demo_trainer:$alexUid/chats/original/${media["identifier"]}"))
    }

    /** From Android 13 (the tests run SDK 35) READ_EXTERNAL_STORAGE is never granted; the picker needs none. */
    @Test
    fun theGalleryOpensWithoutStoragePermission() {
        val chat = chat()
        chat.findViewById<View>(R.id.ivAttachment).performClick()
        chat.findViewById<View>(R.id.layoutPickGalleryPhoto).performClick()
        // The gallery option starts a chooser for a result at once, without asking for any
        // permission.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).nextStartedActivityForResult?.intent?.action)
    }

    @Test
    fun aRecordedVoiceNoteIsUploadedAndSentToTheCoach() {
        // Records a 3 s note with the app in the foreground the whole time.
        val file = recordAndSendVoiceNote(leaveAndComeBack = false)

        val note = sent("audio")
        val attachment = note.get("attachment") as Map<*, *>
        assertEquals(file.name, note.get("body"))
        // Numbers are compared as Long and other values as they are. The note has 2048 bytes as
        // written, 3 s from the 3000 ms the media player reports, and completed true.
        assertEquals(listOf(2048L, 3L, true), listOf("size", "duration", "completed").map { (attachment[it] as? Number)?.toLong() ?: attachment[it] })
        assertArrayEquals(file.readBytes(), stored("user_profiles/demo_trainer:$alexUid/chats/attachment/${attachment["identifier"]}"))
    }

    @Test
    fun aVoiceNoteRecordedAfterLeavingTheAppAndComingBackIsSentWithItsDuration() {
        recordAndSendVoiceNote(leaveAndComeBack = true)

        // Leaving the app and coming back must not lose the duration, which is still 3 s.
        assertEquals(3L, ((sent("audio").get("attachment") as Map<*, *>)["duration"] as Number).toLong())
    }

    /** Opens the recorder in Alex's chat (optionally leaving the app and coming back first), records 3 s and sends it. */
    private fun recordAndSendVoiceNote(leaveAndComeBack: Boolean): File {
        val chat = chat()
        // Granted before the recorder opens, so recording can start at once.
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every media file reports 3000 ms, so the note's duration works out as 3 s.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        chat.findViewById<View>(R.id.ivAttachment).performClick()
        // The microphone option opens the recorder as a child fragment of the chat page.
        chat.findViewById<View>(R.id.layoutMicroPhone).performClick()
        AppRun.idle(500)
        if (leaveAndComeBack) {
            // Stops, restarts and starts the activity, as Android does when the user leaves the
            // app and returns with the recorder open.
            InstrumentationRegistry.getInstrumentation().run { callActivityOnStop(home); callActivityOnRestart(home); callActivityOnStart(home) }
            AppRun.idle(500)
        }
        // The recorder is found among the chat page's child fragments. single fails if leaving and
        // coming back left two of them.
        val recorder = AppRun.shown(home, ChatPagedFragment::class.java).childFragmentManager.fragments.filterIsInstance<AudioChatPlayerFragment>().single()
        val record = recorder.requireView().findViewById<View>(R.id.iv_record)
        record.performClick()
        // the shadow MediaRecorder writes nothing: the recorded sound stands in
        val file = File(AudioChatPlayerFragment::class.java.getDeclaredField("audioFilePath").apply { isAccessible = true }.get(recorder) as String)
        // 2048 bytes, the size the attachment must report.
        file.writeBytes(ByteArray(2048) { it.toByte() })
        // A second tap on the record button stops the recording.
        record.performClick()
        recorder.requireView().findViewById<View>(R.id.iv_send).performClick()
        // Gives the upload and the message write time to finish before the caller reads them.
        AppRun.idle(1500)
        return file
    }

    @Test
    fun messagesOfOneDayShareOneDateHeader() {
        val chat = chat()
        // Brings the older, seeded messages into the laid-out rows, since row only finds rows that
        // are on screen.
        list(chat).scrollToPosition(3)
        AppRun.idle(500)
        val header = { text: String -> row(chat, text).findViewById<TextView>(R.id.tv_message_date) }
        assertEquals(View.VISIBLE, header("Welcome Alex! Your plan starts Monday.").visibility)
        // The expected header is the seeded date moved by the data shift, formatted as dd MMM yyyy
        // in the default locale.
        assertEquals(AppRun.dataDate(java.time.LocalDate.of(2026, 11, 28)).format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.getDefault())), header("Welcome Alex! Your plan starts Monday.").text.toString())
        // The next message of the same day shows no header of its own.
        assertEquals(View.GONE, header("Thanks Dana, excited to start.").visibility)
    }

    @Test
    fun anAttachmentFromTheCoachAlreadyOnThePhoneCanBeSaved() {
        val chat = chat()
        // The file is written to the path where the app looks for a local copy, so the message
        // counts as already downloaded.
        File(ChatUtils.getChatAttachmentLocalPath("plan1.pdf", "Plan.pdf")).writeBytes(ByteArray(100))
        directMessages.document().set(mapOf("authorId" to "demo_trainer", "body" to "Plan.pdf", "type" to "attachment",
            "attachment" to mapOf("identifier" to "plan1.pdf", "size" to 100L), "timestamp" to Timestamp.now()))
        AppRun.idle(1000)
        // Position 0 holds the newest message, the one just written.
        val save = list(chat).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.saveFile)
        assertEquals(View.VISIBLE, save.visibility)
        save.performClick()
        // Saving shows the success toast.
        assertEquals(chat.context.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPositionSearchedWithoutATimeIsTheFirstStampedMessage() {
        // With a null time, searchPosition picks position 0 for a list whose only message has a
        // timestamp.
        assertEquals(0, ChatUtils.searchPosition(listOf(SenderChatCell("m1", Timestamp.now())), null))
    }

    @Test
    fun aGroupMessageCanBeReportedButADirectOneCannot() {
        chat()
        // The deep link opens the group chat. chat() was called only to sign in.
        val group = open("fitbud://home/app/chat/grp_winter")
        assertEquals("Winter challenge", group.findViewById<TextView>(R.id.groupNameTv).text.toString())
        // A long press on a group message offers to report it, and the dialog's positive button
        // confirms.
        row(group, "Morning walk done.").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle(500)
        // The report document for that group and message counts one report.
        val report = db.document("reports/grp_winter:g2").get().result
        assertEquals(1L, (report.get("count") as Number).toLong())
        assertEquals(ShadowToast.getTextOfLatestToast(), group.context.getString(R.string.reportSent))

        // Clears the recorded dialogs, so the null check below sees only dialogs from the direct
        // chat.
        ShadowDialog.reset()
        val direct = open("fitbud://home/chat")
        row(direct, "How did today's session feel?").performLongClick()
        // A long press in the direct chat opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun mutingAGroupIsSavedForTheUser() {
        chat()
        // Opens the group chat through its deep link after the sign-in.
        val home = AppRun.start("fitbud://home/app/chat/grp_winter")
        // Tapping the group name opens the group's details.
        page(home).findViewById<View>(R.id.groupNameTv).performClick()
        val mute = AppRun.shown(home, ChatGroupDetailFragment::class.java).requireView().findViewById<SwitchCompat>(R.id.muteSwitch)
        // The switch is checked before the click and unchecked after it, while the stored mute
        // becomes true.
        assertEquals(true, mute.isChecked)
        mute.performClick()
        AppRun.idle(500)
        // The user's group settings are kept in one document, as one map per group id.
        val part = db.document("user_profiles/demo_trainer:$alexUid/misc/groupChats").get().result.get("grp_winter") as Map<*, *>
        assertEquals(true, part["mute"])
        assertFalse(mute.isChecked)
    }
}
