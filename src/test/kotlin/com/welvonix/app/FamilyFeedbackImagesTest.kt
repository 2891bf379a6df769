/*
 * Drives the app through the family page, the feedback page, the image picker and the image
 * viewer, and checks both what the screens show and what the test server stores. Each test logs in
 * through the shared AppTest helpers and reaches its page from the Mine tab with openFromMine. It
 * then taps views and polls with host.runUntil until the expected state appears, because pages
 * load asynchronously. Server state is read by calling the API directly as an account, and uploads
 * are read by decoding the stored bytes. Tests that use pictures install a media store and add
 * pictures before opening the picker, so the grid order, newest first, is known. NATIVE graphics
 * mode lets real bitmaps be built, compressed and decoded for QR codes and image sizes.
 */
package com.welvonix.app

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.welvonix.app.ui.MainActivity
import com.welvonix.app.ui.mine.FamilyActivity
import com.welvonix.app.ui.mine.FeedbackActivity
import com.welvonix.app.ui.mine.ImagePickerActivity
import com.welvonix.app.ui.scan.ScanActivity
import com.welvonix.app.ui.viewer.ImageViewerActivity
import com.welvonix.host.AppHost
import com.welvonix.host.MediaStoreStandIn
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Family (list, requests, invite, join by scan), feedback with images, the image picker and viewer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyFeedbackImagesTest : AppTest() {
    /** Leaves bob (pending in alice's family in the data file) in no family. */
    private fun bobInNoFamily() {
        // Edits the loaded data by dropping the second member of the first family, then installs
        // it with useData followed by reset. This must run before the app starts so that every
        // screen sees the edited family.
        val data = server.dataJson()
        data.getAsJsonArray("families")[0].asJsonObject.getAsJsonArray("members").remove(1)
        server.useData(data.toString())
        server.reset()
    }

    /**
     * Lists the first family's members as the server returns them, each as "uid:stat" in server
     * order. In these tests stat 2 marks a joined member and 1 a pending request, so a join by
     * invitation shows up as "10002:1".
     */
    private fun familyOfAlice(): List<String> =
        server.callAs("alice@example.com", "Welvonix@2024", "/mine/family/list", JsonObject()).asJsonArray
            .map { it.asJsonObject.let { m -> "${m["uid"].asString}:${m["stat"].asInt}" } }

    /**
     * Starts the app and logs in on the login page. The login page closes when its success toast's
     * time is up; the host here does not put toasts in a window, so that time-up is played here.
     */
    /** From the home screen, logged in: Mine tab, then one of its menu rows. */
    private fun openFromMine(main: MainActivity, menu: Int) {
        // The menu rows appear only once the Mine tab has filled in, so this waits up to 10 s;
        // check throws IllegalStateException and fails the test if the row never shows.
        main.view<View>(R.id.tab_profile).performClick()
        check(host.runUntil({ main.findViewById<View>(menu)?.isShown == true }, 10_000))
        main.view<View>(menu).performClick()
    }

    /**
     * Lists only the children currently laid out, not the adapter's items, so a row scrolled off
     * screen is not included.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /**
     * Returns null when no laid-out row shows that user name, which is how a removed member is
     * detected.
     */
    private fun memberRow(family: Activity, name: String): View? =
        rows(family.view(R.id.family_list)).firstOrNull { it.view<TextView>(R.id.user_name).text == name }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick()

    private fun <T : View> View.view(id: Int): T = findViewById(id)

    /**
     * Renders the text as a 480×480 QR code on white with a margin of 2, then encodes it as JPEG
     * at quality 95 so it can be saved as an album picture and scanned back.
     */
    private fun qrJpeg(text: String): ByteArray {
        val options = HmsBuildBitmapOption.Creator().setBitmapBackgroundColor(Color.WHITE).setBitmapMargin(2).create()
        val bitmap = ScanUtil.buildBitmap(text, HmsScan.QRCODE_SCAN_TYPE, 480, 480, options)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /** In the picker, taps the grid cell of adapter position [position] (0 is the camera cell). */
    private fun tapPickerCell(picker: ImagePickerActivity, position: Int) {
        // A view holder exists only after the grid has loaded and bound that position, so poll for
        // it before clicking.
        val grid = picker.view<RecyclerView>(R.id.image_recycler_view)
        check(host.runUntil({ grid.findViewHolderForAdapterPosition(position) != null }, 10_000))
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * The data file's family starts with three rows: the owner, a pending member and a joined
     * member. The test approves one, removes the other, then watches a change made from another
     * account appear without any tap.
     */
    @Test
    fun familyListApprovesAndRemovesMembersAndRefreshesEveryFiveSeconds() {
        val main = startLoggedIn()
        openFromMine(main, R.id.menu_family)
        val family = host.runUntilTop(FamilyActivity::class.java, 10_000)
        // The rows and the add button load separately, so each gets its own wait.
        assertTrue(host.runUntil({ rows(family.view(R.id.family_list)).size == 3 }, 10_000))
        assertTrue(host.runUntil({ family.view<View>(R.id.btn_add).visibility == View.VISIBLE }, 5_000))

        // bob (李华) waits for approval: approve him
        val bob = memberRow(family, "李华")!!
        assertEquals(View.VISIBLE, bob.view<View>(R.id.btn_apply).visibility)
        bob.tap(R.id.btn_apply)
        // The approve button only opens a dialog; nothing is sent until its confirm button is
        // tapped.
        confirmDialog()
        // Once approved, the row swaps its approve button for a remove button, and the server
        // lists all three members with stat 2.
        assertTrue(host.runUntil({ memberRow(family, "李华")?.view<View>(R.id.btn_remove)?.visibility == View.VISIBLE }, 10_000))
        assertEquals(listOf("10001:2", "10003:2", "10002:2"), familyOfAlice())

        // carol (张丽) has joined: remove her
        memberRow(family, "张丽")!!.tap(R.id.btn_remove)
        confirmDialog()
        assertTrue(host.runUntil({ memberRow(family, "张丽") == null }, 10_000))
        // The removal reaches the server, not just the list row.
        assertEquals(listOf("10001:2", "10002:2"), familyOfAlice())

        // bob leaves from his own phone: the page shows it on its next 5-second refresh
        server.callAs("bob@example.com", "Bob@123456", "/mine/family/delete", JsonObject().apply { addProperty("uid", "10002") })
        // The 7 s limit covers one full 5 s refresh period plus loading time; after the refresh
        // only the owner's row is left.
        assertTrue(host.runUntil({ rows(family.view(R.id.family_list)).size == 1 }, 7_000))
    }

    /**
     * Starts with the second account in no family, so its join at the end adds it as a new member
     * with stat 1.
     */
    @Test
    fun inviteDialogDrawsTheServersInviteAsQrCode() {
        bobInNoFamily()
        val main = startLoggedIn()
        openFromMine(main, R.id.menu_family)
        val family = host.runUntilTop(FamilyActivity::class.java, 10_000)
        assertTrue(host.runUntil({ family.view<View>(R.id.btn_add).visibility == View.VISIBLE }, 10_000))
        family.view<View>(R.id.btn_add).performClick()
        // The dialog's image holds a bitmap only after the invite has been fetched and rendered.
        assertTrue(host.runUntil({
            (latestDialog()?.findViewById<ImageView>(R.id.iv_qrcode)?.drawable as? BitmapDrawable) != null
        }, 10_000))

        val shown = (latestDialog()!!.findViewById<ImageView>(R.id.iv_qrcode).drawable as BitmapDrawable).bitmap
        val options = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScan.QRCODE_SCAN_TYPE).create()
        // Decodes the shown bitmap with the same scan kit; single() fails unless exactly one QR
        // code is found.
        val text = ScanUtil.decodeWithBitmap(family, shown, options).single().originalValue
        // The decoded text must match the whole pattern, and the run of word characters after q=
        // is the invite code passed to the join call.
        val idf = Regex("^https://uapi\\.sample\\.example/pages/mine/family/index\\?q=(\\w+)$").find(text)!!.groupValues[1]
        // the code is alice's live invitation: bob can join with it
        server.callAs("bob@example.com", "Bob@123456", "/mine/family/join", JsonObject().apply { addProperty("idf", idf) })
        // The joiner appears last with stat 1, a request the owner has not yet approved.
        assertEquals(listOf("10001:2", "10003:2", "10002:1"), familyOfAlice())
    }

    @Test
    fun joinByScanningAnAlbumPictureOfTheInvite() {
        bobInNoFamily()
        // Camera and album permissions are granted up front so no permission prompt interrupts the
        // scan flow.
        AppHost.grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        val media = MediaStoreStandIn.install()
        // The invite text is fetched from the server as the owner, so the picture made from it
        // below holds a live invitation.
        val invite = server.callAs("alice@example.com", "Welvonix@2024", "/mine/family/qrcode", JsonObject())
            .asJsonObject["code"].asString
        // Logs in as the joining account, not the default one.
        val main = startLoggedIn("bob@example.com", "Bob@123456")
        openFromMine(main, R.id.menu_family)
        val family = host.runUntilTop(FamilyActivity::class.java, 10_000)

        // Opens the scanner from the family page's right bar button, chooses the album and takes
        // grid cell 1, the picture just added. It then waits to be back on the family page, where
        // the scan's outcome is shown as a toast.
        fun scanNewestPicture() {
            // the bar's button ignores a second tap within a second
            check(host.runUntil({ host.top() is ScanActivity || family.view<View>(R.id.tv_right).performClick() && false }, 10_000))
            val scan = host.top() as ScanActivity
            scan.view<View>(R.id.albumButton).performClick()
            tapPickerCell(host.runUntilTop(ImagePickerActivity::class.java, 10_000), 1)
            host.runUntilTop(FamilyActivity::class.java, 10_000)
        }

        // a QR code without an invitation
        media.addPicture("Camera", qrJpeg("https://uapi.sample.example/pages/mine/family/index"))
        scanNewestPicture()
        assertTrue(waitForToast("无效二维码"))

        // Added after the first picture, so it becomes the newest and takes cell 1 in turn.
        media.addPicture("Camera", qrJpeg(invite))
        scanNewestPicture()
        assertTrue(waitForToast("申请成功"))
        // The scan sends a join request, so the joiner is listed as pending with stat 1.
        assertEquals(listOf("10001:2", "10003:2", "10002:1"), familyOfAlice())
    }

    /**
     * Returns the first account's feedback records as the server lists them; the test reads
     * element 0 as the newest record.
     */
    private fun feedbackOfAlice(): List<JsonObject> =
        server.callAs("alice@example.com", "Welvonix@2024", "/mine/feedback/list", JsonObject()).asJsonArray.map { it.asJsonObject }

    private fun openFeedback(): FeedbackActivity {
        openFromMine(startLoggedIn(), R.id.menu_feedback)
        return host.runUntilTop(FeedbackActivity::class.java, 10_000)
    }

    private fun openPickerFrom(feedback: FeedbackActivity): ImagePickerActivity {
        val tiles = feedback.view<RecyclerView>(R.id.image_list)
        check(host.runUntil({ tiles.childCount > 0 }, 5_000))
        // With no images picked, the add tile is the only child.
        tiles.getChildAt(tiles.childCount - 1).performClick() // the add tile
        return host.runUntilTop(ImagePickerActivity::class.java, 10_000)
    }

    /**
     * Decodes only the image header (inJustDecodeBounds), so no pixels are allocated, and returns
     * "WxH"; 1920×960 bytes give "1920x960".
     */
    private fun size(bytes: ByteArray): String =
        BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it) }.let { "${it.outWidth}x${it.outHeight}" }

    /**
     * Uses one picture larger than the upload limit and one smaller, to check that resizing keeps
     * the aspect ratio and leaves small images alone.
     */
    @Test
    fun feedbackListsRecordsAndSubmitsTextWithUploadedImages() {
        AppHost.grant(Manifest.permission.READ_MEDIA_IMAGES)
        val media = MediaStoreStandIn.install()
        // Added in this order, so the grid shows the 300×200 picture in cell 1 and the 2400×1200
        // one in cell 2.
        media.addPicture("Camera", 0x3366CC, 2400, 1200)
        media.addPicture("Camera", 0xCC6633, 300, 200)
        val feedback = openFeedback()
        val records = feedback.view<RecyclerView>(R.id.feedback_list)
        // The data file holds one earlier record.
        assertTrue(host.runUntil({ rows(records).size == 1 }, 10_000))

        // the record's image opens in the viewer, resolved against the media host
        val recordImages = rows(records)[0].view<RecyclerView>(R.id.feedback_images)
        assertTrue(host.runUntil({ recordImages.childCount == 1 }, 5_000))
        recordImages.getChildAt(0).performClick()
        // The viewer gets the images as a Uri list under the "image_list" extra; one record image
        // gives a one-element list.
        val viewer = host.runUntilTop(ImageViewerActivity::class.java, 10_000)
        assertEquals(listOf(Uri.parse("https://media.service.example/file/feedback/sample1.jpg")),
            viewer.intent.getParcelableArrayListExtra<Uri>("image_list"))
        viewer.view<View>(R.id.btn_close).performClick()
        host.runUntilTop(FeedbackActivity::class.java, 5_000)

        // Submitting with no text is refused, and a toast asks for content.
        feedback.view<View>(R.id.submit_btn).performClick()
        assertTrue(waitForToast("请输入反馈内容"))

        // pick the wide picture, then the small one (the grid shows the newest first)
        val picker = openPickerFrom(feedback)
        // Pick order sets upload order, and the size check further down relies on it.
        tapPickerCell(picker, 2)
        tapPickerCell(picker, 1)
        picker.view<View>(R.id.complete_btn).performClick()
        host.runUntilTop(FeedbackActivity::class.java, 5_000)
        feedback.view<EditText>(R.id.feedback_content_input).setText("冷藏室有异响")
        feedback.view<View>(R.id.submit_btn).performClick()
        // The 20 s limit allows for compressing and uploading both images before the record is
        // submitted.
        assertTrue(waitForToast("提交成功", 20_000))

        val saved = feedbackOfAlice()[0]
        assertEquals("冷藏室有异响", saved["content"].asString)
        val images = saved.getAsJsonArray("images").map { it.asString }
        assertTrue(images.all { it.startsWith("https://media.service.example/file/feedback/") })
        // compressed to 1920 on the long side; the small one keeps its size
        assertEquals(listOf("1920x960", "300x200"), images.map { size(server.uploaded(it)) })
        // The record list reloads after submit, now with two records and the new one first.
        assertTrue(host.runUntil({ records.adapter!!.itemCount == 2 }, 10_000))
        assertTrue(host.runUntil({ rows(records)[0].view<TextView>(R.id.feedback_content).text == "冷藏室有异响" }, 5_000))
        // The picked images are cleared after a successful submit.
        assertEquals(1, feedback.view<RecyclerView>(R.id.image_list).adapter!!.itemCount) // only the add tile
    }

    /**
     * Three pictures in two albums let this test check album counts, filtering, pick numbering,
     * preview paging and the camera cell, then read the picker's result intent.
     */
    @Test
    fun pickerShowsAlbumsKeepsSelectionOrderPreviewsAndTakesPhotos() {
        AppHost.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)
        val media = MediaStoreStandIn.install()
        // addPicture returns each picture's content URI, which is compared with the result's order
        // at the end.
        val a = media.addPicture("Camera", 0xFF0000, 64, 48)
        media.addPicture("Screenshots", 0x00FF00, 64, 48)
        val c = media.addPicture("Camera", 0x0000FF, 64, 48)
        val picker = openPickerFrom(openFeedback())
        val grid = picker.view<RecyclerView>(R.id.image_recycler_view)
        // Cell 0 is the camera cell, so 3 pictures give 4 items.
        assertTrue(host.runUntil({ grid.adapter!!.itemCount == 4 }, 10_000)) // camera cell + 3

        // album dropdown: all, then the albums by their newest picture
        picker.view<View>(R.id.album_selector_container).performClick()
        val albums = picker.view<RecyclerView>(R.id.album_dropdown_list)
        assertTrue(host.runUntil({ albums.childCount == 3 }, 5_000))
        // Camera comes before Screenshots because its newest picture, c, was added last.
        assertEquals(listOf("所有照片 (3)", "Camera (2)", "Screenshots (1)"),
            rows(albums).map { it.view<TextView>(R.id.album_name).text.toString() })
        rows(albums)[1].performClick()
        // Filtering to Camera leaves the camera cell plus that album's 2 pictures.
        assertTrue(host.runUntil({ grid.adapter!!.itemCount == 3 }, 5_000))
        assertEquals("Camera", picker.view<TextView>(R.id.album_selector_text).text.toString())

        // selection order: c (newest, cell 1) then a (cell 2)
        tapPickerCell(picker, 1)
        tapPickerCell(picker, 2)
        // Gives the grid time to rebind the tapped cells so their index badges show the new
        // numbers.
        host.run(100)
        assertEquals(listOf("1", "2"), listOf(1, 2).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.view<TextView>(R.id.select_index).text.toString()
        })
        // The button shows the picked count over the limit, 9 here.
        assertEquals("完成(2/9)", picker.view<TextView>(R.id.complete_btn).text.toString())
        // Turning on the original option relabels it to start with "原图 (" and sets the original
        // flag that is read from the result below.
        picker.view<View>(R.id.original_btn).performClick()
        assertTrue(picker.view<TextView>(R.id.original_text).text.startsWith("原图 ("))

        // preview pages through the selection
        picker.view<View>(R.id.preview_btn).performClick()
        val viewer = host.runUntilTop(ImageViewerActivity::class.java, 10_000)
        assertEquals("1 / 2", viewer.view<TextView>(R.id.tv_indicator).text.toString())
        // Setting the pager's page from code must update the indicator just as a swipe would.
        viewer.view<ViewPager2>(R.id.view_pager).currentItem = 1
        assertTrue(host.runUntil({ viewer.view<TextView>(R.id.tv_indicator).text == "2 / 2" }, 5_000))
        viewer.view<View>(R.id.btn_close).performClick()
        host.runUntilTop(ImagePickerActivity::class.java, 5_000)

        // the camera cell: the camera app answers with a photo, which joins the selection
        tapPickerCell(picker, 0)
        // The camera app is outside the app under test, so its intent is recorded in
        // host.externalIntents rather than started, and host.answer delivers the result.
        assertTrue(host.runUntil({ host.externalIntents.isNotEmpty() }, 5_000))
        val camera = host.externalIntents.last()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // No data intent comes back, yet the photo still joins the selection as the third pick,
        // and its URI in the result lies under the media store's external images URI.
        host.answer(camera, Activity.RESULT_OK, null)
        assertTrue(host.runUntil({ picker.view<TextView>(R.id.complete_btn).text == "完成(3/9)" }, 10_000))
        picker.view<View>(R.id.complete_btn).performClick()
        host.runUntilTop(FeedbackActivity::class.java, 5_000)
        // The finished picker's result intent stays readable through its shadow.
        val result = shadowOf(picker).resultIntent
        val uris = result.getStringArrayListExtra(ImagePickerActivity.EXTRA_SELECTED_URIS)!!
        // The result follows pick order, c then a, not grid order.
        assertEquals(listOf(c.toString(), a.toString()), uris.take(2))
        assertTrue(uris[2].startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertTrue(result.getBooleanExtra(ImagePickerActivity.EXTRA_IS_ORIGINAL, false))
    }

    /**
     * The camera result arrives at a new picker instance, so the pending capture must survive
     * recreation for the count to reach 1.
     */
    @Test
    fun aPhotoTakenWhileThePickerIsRecreatedStillJoinsTheSelection() {
        AppHost.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)
        MediaStoreStandIn.install().addPicture("Camera", 0xFF0000, 64, 48)
        tapPickerCell(openPickerFrom(openFeedback()), 0)
        assertTrue(host.runUntil({ host.externalIntents.isNotEmpty() }, 5_000))
        // the system recreates the picker (a rotation) while the camera app is open
        val picker = host.recreate() as ImagePickerActivity
        host.answer(host.externalIntents.last(), Activity.RESULT_OK, null)
        assertTrue(host.runUntil({ picker.view<TextView>(R.id.complete_btn).text == "完成(1/9)" }, 10_000))
    }

    /**
     * Opens the picker directly with a limit of 2, a preselected list that contains a duplicate,
     * and the original flag set.
     */
    @Test
    fun pickerKeepsItsLimitAndRenumbersWhenAPickIsDropped() {
        AppHost.grant(Manifest.permission.READ_MEDIA_IMAGES)
        val media = MediaStoreStandIn.install()
        val (a, b, c) = listOf(0xFF0000, 0x00FF00, 0x0000FF).map { media.addPicture("Camera", it, 32, 32) }
        // the original option is hidden, so the caller's "original" does not hold
        val intent = ImagePickerActivity.createIntent(RuntimeEnvironment.getApplication(), 2, listOf(a, a, b, c), true)
        // setup takes the picker through create, start and resume on its own, without the rest of
        // the app.
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, intent).setup().get()
        val complete = picker.view<TextView>(R.id.complete_btn)
        assertEquals("完成(2/2)", complete.text.toString()) // duplicates dropped, then cut to the limit: a, b

        tapPickerCell(picker, 1) // c (newest first): a third pick is refused
        assertTrue(waitForToast("最多选择 2 张图片"))
        tapPickerCell(picker, 3) // drop a: b moves up to 1
        val grid = picker.view<RecyclerView>(R.id.image_recycler_view)
        // The cells hold c at 1, b at 2 and a at 3, so b's badge drops from 2 to 1 once a is gone.
        assertTrue(host.runUntil({
            grid.findViewHolderForAdapterPosition(2)?.itemView?.view<TextView>(R.id.select_index)?.text == "1"
        }, 5_000))
        // With a slot free again, c is accepted as pick 2.
        tapPickerCell(picker, 1)
        complete.performClick()
        val result = shadowOf(picker).resultIntent
        assertEquals(listOf(b.toString(), c.toString()), result.getStringArrayListExtra(ImagePickerActivity.EXTRA_SELECTED_URIS))
        // The lookup's default is true, so this passes only if the picker wrote false.
        assertEquals(false, result.getBooleanExtra(ImagePickerActivity.EXTRA_IS_ORIGINAL, true))
    }
}
