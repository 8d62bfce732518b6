package com.velriria.mobileclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void launcherShowsFieldsAndVersion() {
        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class).setup();
        ActivityLogin activity = controller.get();

        assertNotNull(activity.findViewById(R.id.edtUserName));
        assertNotNull(activity.findViewById(R.id.edtPassword));
        assertNotNull(activity.findViewById(R.id.edtUserGroup));
        assertNotNull((EditText) activity.findViewById(R.id.edtPassPhrase));
        assertEquals("v2.5.511-normal-R", ((TextView) activity.findViewById(R.id.VersionNumber)).getText().toString());
    }
}
