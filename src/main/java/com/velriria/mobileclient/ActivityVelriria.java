package com.velriria.mobileclient;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base Activity for Velriria app screens. Each subclass supplies the layout that is placed
 * into the content area of the common Velriria layout.
 */
public abstract class ActivityVelriria extends AppCompatActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.velriria);
        // Retrieve the specific layout content for this activity and add it to the content area in our Velriria layout.
        final int contentAreaLayoutId = getContentAreaLayoutId();
        View.inflate(this, contentAreaLayoutId, findViewById(R.id.layContent));
	}

    /**
     * @return The layout ID of the content area. Allows each activity to add its layout to this container.
     */
    protected abstract int getContentAreaLayoutId();

}
