package com.samsung.android.tizenstoreforretailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.samsung.android.tizenstoreforretailer.Activity.HerbAStartActivity;
import com.samsung.android.tizenstoreforretailer.Util.HerbAUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void launcherActivityShowsStartButton() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(HerbAStartActivity.class.getName(), info.activityInfo.name);
        assertNotNull(HerbAUtil.getInstance());

        HerbAStartActivity activity = Robolectric.buildActivity(HerbAStartActivity.class, launch).setup().get();
        assertNotNull(findButton(activity, "Start"));
    }
}
