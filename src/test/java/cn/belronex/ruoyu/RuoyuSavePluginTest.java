/*
 * Starts the app fresh before each test and calls the plugins through the bridge. Each test checks
 * the answers and, through Robolectric's content resolver shadow, the MediaStore row and bytes a
 * save leaves behind.
 */
package cn.belronex.ruoyu;

import static cn.belronex.ruoyu.RuoyuExample.call;
import static cn.belronex.ruoyu.RuoyuExample.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuoyuSavePluginTest {

    /**
     * Base64 text of the test picture. The stored bytes are compared with its decoding.
     */
    private static final String PICTURE = "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgK/9k=";

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = launch().get();
    }

    @Test
    public void startRegistersBothPlugins() throws Exception {
        // Any answer other than the bridge's not-registered rejection shows the plugin was
        // created. An address without a scheme resolves with status fail instead of rejecting.
        assertEquals("{\"status\":\"fail\",\"msg\":\"没有网址\"}",
                call(activity, "RuoyuGrab", "grab", "{\"url\":\"example.com/s/1\"}")[0]);
        assertEquals("rejected: 没有拿到图片数据", call(activity, "RuoyuSave", "saveToGallery", "{}")[0]);
    }

    @Test
    public void saveToGalleryWritesThePictureIntoPicturesRuoyu() throws Exception {
        String[] answer = call(activity, "RuoyuSave", "saveToGallery",
                "{\"data\":\"data:image/jpeg;base64," + PICTURE + "\",\"name\":\"cat\"}");
        // The resolved object carries the new content uri, which is read back below.
        Uri uri = Uri.parse(new JSONObject(answer[0]).getString("uri"));
        ContentResolver resolver = activity.getContentResolver();
        ContentValues insert = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        // The given name gets a hyphen, digits and .jpg appended.
        assertTrue(insert.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("cat-\\d+\\.jpg"));
        assertEquals("image/jpeg", insert.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Ruoyu", insert.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The row is inserted pending and later updated to not pending, so the picture stays
        // hidden while its bytes are written.
        assertEquals(1, (int) insert.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(0, (int) shadowOf(resolver).getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Images.Media.IS_PENDING));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(Base64.decode(PICTURE, Base64.DEFAULT), in.readAllBytes());
        }
    }

    @Test
    public void saveToGalleryTakesBareBase64AndRejectsBadData() throws Exception {
        // Bare base64 without a data: prefix is accepted.
        assertTrue(call(activity, "RuoyuSave", "saveToGallery", "{\"data\":\"" + PICTURE + "\"}")[0]
                .startsWith("{\"uri\":\"content:"));
        // Without a name option the file name starts with ruoyu.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("ruoyu-\\d+\\.jpg"));
        assertEquals("rejected: 没有拿到图片数据",
                call(activity, "RuoyuSave", "saveToGallery", "{\"data\":\"data:image/jpeg;base64,/9j/\"}")[0]);
        // Base64 with padding inside it is rejected with the save-failure message, not the
        // missing-data one.
        assertTrue(call(activity, "RuoyuSave", "saveToGallery",
                "{\"data\":\"QUJDRA==QUJDRA==QUJDRA==QUJDRA==\"}")[0].startsWith("rejected: 保存失败："));
    }
}
