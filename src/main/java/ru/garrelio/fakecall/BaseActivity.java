/*
 * Base for the call screens. On every start it looks up the contact-card views in whatever layout
 * the subclass has set, then fills them from the contact values in the application's settings. The
 * name, phone number and photo each fall back to a placeholder when their setting is missing.
 * Subclasses must call setContentView in onCreate, before onStart binds the views.
 */
package ru.garrelio.fakecall;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

public abstract class BaseActivity extends Activity {
	protected FakeCall app;
	protected PersonHolder personHolder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each showContact call reads its contact values through this application object, cast to
		// FakeCall.
		app = (FakeCall) getApplicationContext();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The holder is rebuilt on each start, so it always refers to the views of the layout
		// currently set.
		personHolder = new PersonHolder();
		personHolder.callCardPersonInfo = (LinearLayout) findViewById(R.id.callCardPersonInfo);
		personHolder.photo = (ImageView) findViewById(R.id.photo);
		personHolder.elapsedTime = (TextView) findViewById(R.id.elapsedTime);
		personHolder.name = (TextView) findViewById(R.id.name);
		personHolder.organization = (TextView) findViewById(R.id.organization);
		personHolder.label = (TextView) findViewById(R.id.label);
		personHolder.phoneNumber = (TextView) findViewById(R.id.phoneNumber);
		personHolder.callTypeLabel = (TextView) findViewById(R.id.callTypeLabel);
		personHolder.socialStatus = (TextView) findViewById(R.id.socialStatus);
		
		// Runs after the views are bound, so the card is refreshed each time the screen becomes
		// visible.
		showContact();
	}
	
	public void clickContacts(View v) {
		
	}
	
	protected void showContact() {
		// With no name stored, the dialer screen shows a prompt to pick a contact and other
		// screens show an unknown caller.
		if (app.getSettings().contactName == null) {
			personHolder.name.setText(this instanceof DialerActivity ? R.string.person_pick : R.string.person_unknown);
		} else {
			personHolder.name.setText(app.getSettings().contactName);
		}
		
		// The number is shown only when both name and phone are set. A phone without a name stays
		// hidden.
		if (app.getSettings().contactName == null || app.getSettings().contactPhone == null) {
			personHolder.phoneNumber.setVisibility(View.GONE);
		} else {
			personHolder.phoneNumber.setText(app.getSettings().contactPhone);
			personHolder.phoneNumber.setVisibility(View.VISIBLE);
		}
		
		Bitmap bm = null;
		// The photo is read only when the stored photo id is positive, and is looked up by the
		// stored contact id.
		if (0 < app.getSettings().contactPhotoId) {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, app.getSettings().contactId);
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
			bm = BitmapFactory.decodeStream(in);
		}

		// When nothing was decoded, whether because no photo is stored or none could be read, the
		// bundled unknown-caller image is used instead.
		if (bm == null) {
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.in_call_photo_unknown);
		}
		
		personHolder.photo.setImageBitmap(bm);
	}
	
	
	/**
	 * Holds the contact-card views found in onStart, so subclasses can update them later, as
	 * CallerActivity does with elapsedTime.
	 */
	protected class PersonHolder {
		protected LinearLayout callCardPersonInfo;
		protected ImageView photo;
		protected TextView elapsedTime;
		protected TextView name;
		protected TextView organization;
		protected TextView label;
		protected TextView phoneNumber;
		protected TextView callTypeLabel;
		protected TextView socialStatus;
	}
}
