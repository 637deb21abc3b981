/*
 * Builds the shared Settings, Notificator and Scheduller once when the application is created, and
 * gives them to activities through its getters. ACRA crash reports, announced to the user with a
 * toast, are set up only when the settings report the free build.
 */
package ru.garrelio.fakecall;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.garrelio.fakecall.app.Notificator;
import ru.garrelio.fakecall.app.Scheduller;
import ru.garrelio.fakecall.app.Settings;

@ReportsCrashes(formKey="YOUR_ACRA_FORM_KEY", mode=ReportingInteractionMode.TOAST,
	resToastText=R.string.app_runtime_crashed, forceCloseDialogAfterToast=false)
public class FakeCall extends Application
{
	private Settings settings;
	private Notificator notificator;
	private Scheduller scheduller;

	public Settings getSettings()
	{
		return settings;
	}

	public Notificator getNotificator()
	{
		return notificator;
	}

	public Scheduller getScheduller()
	{
		return scheduller;
	}


	@Override public void onCreate()
	{
		settings = new Settings(this);
		notificator = new Notificator(this);
		scheduller = new Scheduller(this);

		// Settings is built first because isFree is read from it.
		if(settings.isFree()) ACRA.init(this);

		super.onCreate();
	}
}
