package com.telnero.ecard.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.start.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void theTickedPictureIsReturned() throws Exception {
        AppDriver phone = FrameworkJobsTest.signIn();
        Media.picture = new File(Environment.getExternalStorageDirectory(), "card.png");
        try (FileOutputStream out = new FileOutputStream(Media.picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
}
