package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartTest {
    private final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstStartShowsTheGuideAndSkipLeadsToTheMainPage() {
        ActivityController<MainActivity> main = host.launch(AppHost.launcherIntent());
        View root = main.get().getWindow().getDecorView();
        List<String> texts = AppHost.visibleTexts(root);
        System.out.println("GUIDE: " + texts);
        View skip = root.findViewById(R.id.btn_jump);
        assertNotNull(skip);
        skip.performClick();
        AppHost.idle(1000);
        texts = AppHost.visibleTexts(main.get().getWindow().getDecorView());
        System.out.println("MAIN: " + texts);
        assertTrue(texts.contains("推荐"));
    }
}
