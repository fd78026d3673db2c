/*
 * Launches the cover screen with the bundle the detail screens pass it, then checks that the
 * toolbar shows the issue title over its parent's name. It also checks that the cover image ends
 * up as a decoded bitmap. Native graphics mode is on so that the PNG is decoded into a real
 * bitmap.
 */
package jp.co.dalvozo.newsstand.feature.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.issue.StubCatalogue;

import com.SeibundoShinkosha.android.tenmonguide.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The cover screen with the bundle the detail screens hand it (openDetailActivity 0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverImageActivityTest {

    @Test public void showsTheLargeCover() throws Exception {
        // The image is read from this local file. Its absolute path goes in the bundle's "url" key
        // in place of a web address.
        File png = new File("stubs/server/data/catalog/covers/issue001.png");
        Bundle bundle = new Bundle();
        bundle.putString("parentName", "Shelf");
        bundle.putString("issueTitle", "Spring issue");
        bundle.putString("url", png.getAbsolutePath());
        bundle.putString("date", "2024-03-01T00:00:00+09:00");
        CoverImageActivity activity = StubCatalogue.launch(CoverImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CoverImageActivity.class).putExtra("bundle", bundle));

        // The issueTitle key becomes the title, and the parentName key becomes the subtitle on the
        // next line.
        assertEquals("Spring issue", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Shelf", activity.getSupportActionBar().getSubtitle().toString());

        // The placeholder shows until Glide has decoded the file on its own threads.
        ImageView image = (ImageView) activity.findViewById(R.id.image_cover);
        Drawable drawable = image.getDrawable();
        // Waits for at most 500 rounds of 20 ms, that is 10 s. StubCatalogue.idle lets the main
        // thread deliver the image once it is ready; the loop ends as soon as a BitmapDrawable
        // replaces the placeholder.
        for (int i = 0; i < 500 && !(drawable instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            StubCatalogue.idle();
            drawable = image.getDrawable();
        }
        // The failure message prints the drawable that was showing, usually the placeholder.
        assertTrue(String.valueOf(drawable), drawable instanceof BitmapDrawable);
    }
}
