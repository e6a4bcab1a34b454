package com.telnero.ecard.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.GridView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.GalleryActivity;
import com.telnero.ecard.framework.selectPicture.ImageFileActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ShowAllPhotoActivity;
import com.telnero.ecard.framework.view.mycamera.crophead.CropHeadActivity;
import com.telnero.ecard.start.Accounts;
import com.telnero.ecard.start.AppDriver;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Picture picking: the album lists the phone's pictures, the user ticks one and the album returns its path. */
@RunWith(RobolectricTestRunner.class)
public class PicturePickingJobTest {
    /** The phone's media store: one picture in the Camera bucket, no thumbnails. */
    public static class Media extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().endsWith("images/media")) {
                MatrixCursor.RowBuilder row = c.newRow();
                for (String col : projection) {
                    switch (col) {
                        case "_id": row.add(1); break;
                        case "bucket_id": row.add("1"); break;
                        case "_data": row.add(picture.getAbsolutePath()); break;
                        case "_display_name": row.add(picture.getName()); break;
                        case "title": row.add("card"); break;
                        case "_size": row.add(picture.length()); break;
                        case "bucket_display_name": row.add("Camera"); break;
                        default: row.add(null);
                    }
                }
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @BeforeClass
    public static void server() throws Exception {
        FrameworkJobsTest.server();
    }

    /** The phone's one picture in its media store, readable by the app. */
    @Before
    public void onePicture() throws Exception {
        Media.picture = new File(Environment.getExternalStorageDirectory(), "card.png");
        try (FileOutputStream out = new FileOutputStream(Media.picture)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void theTickedPictureIsReturned() throws Exception {
        AppDriver phone = FrameworkJobsTest.signIn();
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.waitSeconds(2);
        Activity album = phone.top();
        GridView grid = album.findViewById(R.id.myGrid);
        android.widget.CheckBox tick = grid.getChildAt(0).findViewById(R.id.choosedbt);
        tick.performClick();
        phone.waitSeconds(0.5);
        assertEquals("Done(1/9)", ((android.widget.TextView) album.findViewById(R.id.ok_button)).getText().toString());
        phone.click("ok_relativelayout");
        Intent result = shadowOf(album).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<ImageItem> chosen = (ArrayList<ImageItem>) result.getSerializableExtra("selectedBitmapPath");
        assertNotNull(chosen);
        assertEquals(Media.picture.getAbsolutePath(), chosen.get(0).getImagePath());
    }

    @Test
    public void theAlbumOpensWithThePicturesItIsHandedTicked() {
        AppDriver phone = FrameworkJobsTest.signIn();
        ImageItem handed = new ImageItem(); // the phone's one picture, picked before
        handed.imageId = "1";
        handed.imagePath = Media.picture.getAbsolutePath();
        handed.setIsSelected(true);
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(handed);
        com.telnero.ecard.framework.selectPicture.ImageSelector.setMaxCount(9);
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("selectedBitmapPath", picked));
        Activity album = phone.waitSeconds(2).top();
        assertEquals(phone.describe(), AlbumActivity.class, album.getClass());
        assertEquals("Done(1/9)", ((android.widget.TextView) album.findViewById(R.id.ok_button)).getText().toString());
        GridView grid = album.findViewById(R.id.myGrid);
        assertTrue(((android.widget.CheckBox) grid.getChildAt(0).findViewById(R.id.choosedbt)).isChecked());
        phone.back(); // the album's back closes the picker screens
    }

    @Test
    public void aPreviewedVideoIsSentOnForUpload() {
        AppDriver phone = FrameworkJobsTest.signIn();
        ImageItem video = new ImageItem(); // the video ticked in the album, as my card's detail asks for one
        video.imageId = "2";
        video.imagePath = new File(Environment.getExternalStorageDirectory(), "clip.mp4").getAbsolutePath();
        video.videosize = "5000";
        video.setIsSelected(true);
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(video);
        // the album's Preview button opens the gallery on the ticked items only
        phone.top().startActivity(new Intent(phone.top(), GalleryActivity.class).putExtra("ShowVideo", true)
                .putExtra("isPreViewButton", true).putExtra("selectedBitmapPath", picked).putExtra("display_Bitmap_Path_list", 1)
                .putExtra("card_id", 1L).putExtra("serverId", "1"));
        phone.waitSeconds(1).click("send_button");
        ImageItem sent = (ImageItem) phone.top().getIntent().getSerializableExtra("ImageItem");
        assertEquals(phone.describe(), video.imagePath, sent.getImagePath());
        com.telnero.ecard.framework.selectPicture.ImageSelector.finishAll(); // the picker screens left behind the upload close
        phone.waitSeconds(0.5);
    }

    /** The gallery hears the selection only from this app and tells it, on cancel, only to this app. */
    @Test
    public void theGallerysSelectionStaysInTheApp() {
        AppDriver phone = FrameworkJobsTest.signIn();
        ImageItem picture = new ImageItem(); // the phone's one picture, ticked in the album
        picture.imageId = "1";
        picture.imagePath = Media.picture.getAbsolutePath();
        picture.setIsSelected(true);
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(picture);
        phone.top().startActivity(new Intent(phone.top(), GalleryActivity.class).putExtra("isPreViewButton", true)
                .putExtra("selectedBitmapPath", picked).putExtra("display_Bitmap_Path_list", 1));
        Activity gallery = phone.waitSeconds(1).top();
        assertEquals(phone.describe(), GalleryActivity.class, gallery.getClass());
        assertOnlyTheAppIsHeard(gallery, "receiver");
        phone.click("cancel_radio_gallery");
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(gallery.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void aGalleryPictureCroppedOnTheCameraScreenIsShownAndSaved() {
        Activity camera = Robolectric.buildActivity(com.telnero.ecard.framework.view.mycamera.CameraActivity.class, new Intent()
                .putExtra("isCamera", false).putExtra("isSquare", 1).putExtra("BitmapPath", Media.picture.getAbsolutePath())).setup().get();
        Intent crop = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(android.view.View.VISIBLE, camera.findViewById(R.id.headImage).getVisibility());
        assertTrue(new File(camera.getFilesDir(), "telnero/telnero.jpg").exists());
    }

    /** The phone's camera while another app holds it: opening it fails as Camera.open does then. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The camera screen while another app holds the camera: its preview comes and goes and the shutter is tapped, without a crash. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void theCameraScreenBearsACameraHeldByAnotherApp() {
        ActivityController<com.telnero.ecard.framework.view.mycamera.CameraActivity> screen = Robolectric.buildActivity(
                com.telnero.ecard.framework.view.mycamera.CameraActivity.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) ((ViewGroup) screen.get().findViewById(R.id.cameraView)).getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 480, 640);
        }
        screen.get().findViewById(R.id.my_shutter).performClick();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
    }

    /** My card's avatar editor, opened as my card's detail opens it (CardDetailFragment, avatar tap). */
    static Activity editAvatar(AppDriver phone) {
        com.telnero.ecard.model.card.CardInfo mine = new com.telnero.ecard.model.cards.MyCardModel(phone.top()).getMyCard();
        phone.top().startActivityForResult(new Intent(phone.top(), com.telnero.ecard.view.cards.activity.EditAvatarActivity.class)
                .putExtra("set_editor_bg", true).putExtra("card_bean", mine), 14);
        return phone.waitSeconds(1).top();
    }

    /** From my avatar editor: the album, the picture opened full size, Done; the crop screen shows it. */
    static AppDriver pickForCrop(AppDriver phone) {
        editAvatar(phone);
        phone.click("textview_album").waitSeconds(1);
        GridView grid = phone.top().findViewById(R.id.myGrid);
        Activity album = phone.top();
        grid.getChildAt(0).findViewById(R.id.image_view).performClick();
        phone.waitSeconds(1);
        assertEquals(GalleryActivity.class, phone.top().getClass());
        // The album re-uses its own starting intent to open the gallery; a phone routes the album's result by its
        // activity record, Robolectric by that intent, so the intent gets its own screen back first.
        album.getIntent().setClass(album, AlbumActivity.class);
        phone.click("send_button");
        Accounts.until(phone, 5, () -> phone.top() instanceof CropHeadActivity);
        assertEquals(phone.describe(), CropHeadActivity.class, phone.top().getClass());
        return phone;
    }

    @Test
    public void aPictureFromTheAlbumIsCroppedIntoMyAvatar() {
        AppDriver phone = pickForCrop(FrameworkJobsTest.signIn());
        phone.click("pic_used_linear");
        Accounts.until(phone, 10, () -> Accounts.MAIN.equals(phone.top().getClass().getName()));
        String avatar = new com.telnero.ecard.model.cards.MyCardModel(phone.top()).getMyCard().getAvatar();
        assertTrue(avatar, avatar.endsWith("avatar.jpg"));
        Bitmap cropped = android.graphics.BitmapFactory.decodeFile(avatar);
        assertEquals(cropped.getWidth(), cropped.getHeight());
    }

    @Test
    public void leavingTheCropScreenKeepsMyAvatar() {
        AppDriver phone = pickForCrop(FrameworkJobsTest.signIn());
        String before = new com.telnero.ecard.model.cards.MyCardModel(phone.top()).getMyCard().getAvatar();
        phone.click("title_left_layout");
        assertEquals(com.telnero.ecard.view.cards.activity.EditAvatarActivity.class, phone.top().getClass());
        assertEquals(before, new com.telnero.ecard.model.cards.MyCardModel(phone.top()).getMyCard().getAvatar());
    }

    @Test
    public void aPictureTickedInItsFolderIsReturnedToTheAskingScreen() {
        AppDriver phone = FrameworkJobsTest.signIn();
        Activity asker = phone.top(); // asks as the card comment screen does: up to nine pictures
        com.telnero.ecard.framework.selectPicture.ImageSelector.setMaxCount(9);
        asker.startActivityForResult(new Intent(asker, AlbumActivity.class), 9); // a code the main tabs leave alone (their 2 imports a card)
        Activity album = phone.waitSeconds(1).top();
        phone.click("title_left_layout").waitSeconds(1);
        assertEquals(ImageFileActivity.class, phone.top().getClass());
        GridView folders = phone.top().findViewById(R.id.fileGridView);
        folders.getChildAt(0).findViewById(R.id.file).performClick();
        phone.waitSeconds(1);
        assertEquals(ShowAllPhotoActivity.class, phone.top().getClass());
        assertOnlyTheAppIsHeard(album, "selectReceiver");
        assertOnlyTheAppIsHeard(phone.top(), "selectReceiver");
        // A phone hands the folder screen its own copy of the album's selection (the extra is parcelled);
        // Robolectric hands over the album's list itself, which the album empties when it hears of the tick.
        ArrayList<ImageItem> handed = org.robolectric.util.ReflectionHelpers.getField(phone.top(), "selectedImages");
        org.robolectric.util.ReflectionHelpers.setField(phone.top(), "selectedImages", new ArrayList<>(handed));
        GridView grid = phone.top().findViewById(R.id.showallphoto_myGrid);
        android.widget.CheckBox tick = grid.getChildAt(0).findViewById(R.id.choosedbt);
        if (tick.isChecked()) tick.performClick(); // still ticked from an earlier pick in this run
        tick.performClick();
        phone.waitSeconds(0.5);
        phone.click("send_relativelayout");
        assertEquals(phone.describe(), asker, phone.top()); // the album's screens are all closed
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<ImageItem> chosen = (ArrayList<ImageItem>) shadowOf(album).getResultIntent().getSerializableExtra("selectedBitmapPath");
        assertEquals(Media.picture.getAbsolutePath(), chosen.get(0).getImagePath());
    }

    /** The screen's selection receiver is registered for this app's broadcasts alone. */
    static void assertOnlyTheAppIsHeard(Activity screen, String receiverField) {
        Object receiver = org.robolectric.util.ReflectionHelpers.getField(screen, receiverField);
        int flags = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver == receiver) flags = w.flags;
        }
        assertEquals(android.content.Context.RECEIVER_NOT_EXPORTED, flags & android.content.Context.RECEIVER_NOT_EXPORTED);
    }
}
