/*
 * Shows a scrollable dialog whose HTML text is fetched over HTTP for a type number (1 to 4), and
 * hands over to SplashActivity once the user accepts. onCreate builds the views and reads two
 * stored strings through SPUtils. From those it either goes straight on to SplashActivity or opens
 * a dialog through ChangeDialog. ChangeDialog sets the title and button visibility and starts
 * getClickOKhttp. That fetch posts its body to gHandler on the main thread, which renders it with
 * links rewritten by getClickableHtml. Links for another type switch the dialog in place, and any
 * other link opens outside the app.
 */
package com.zy.bilibili;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.qk.game.SplashActivity;
import com.qk.test.R;
import com.quicksdk.Extend;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity {
	private TextView DescTextView;
	private TextView TitleTextView;
	private Button CancelButton;
	private Button OkButton;
	private Button BackButton;
	private ScrollView ScrollView;
	private Activity activity;
	/**
	 * Type of the content on screen (1, 2, 3 or 4 as handled by ChangeDialog); each fetch is
	 * stamped with it so gHandler can tell stale replies apart.
	 */
	private int CurrOpenDialogType;
	/**
	 * Set by ChangeDialog to the inverse of SPUtils.SdkIsEnterGame; when true, BackButton returns
	 * to another dialog type instead of finishing the activity.
	 */
	private boolean IsBackToMain;
	/**
	 * Starts false and turns true on the first window-focus change, so the loading dialog appears
	 * only for ChangeDialog calls after that, never for the first one made from onCreate.
	 */
	private boolean _isShowAnimation;

	/**
	 * Copy of the stored "isNewUser_permissions" string; it is set whenever the user moves on, and
	 * BackButton uses an empty or null value to go back to dialog type 1.
	 */
	String isNewPlayer;
	String isNeedShowPermission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_isShowAnimation = false;
		// Runs after super.onCreate because it inflates the layout and may start SplashActivity
		// and finish straight away.
		OpenXieYiDialog();

		// Prints the channel type reported by the Extend singleton to standard output.
		System.out.println("xcprint-这个变量是在界面一开始就声明好---" +  Extend.getInstance().getChannelType());
	}

	private void OpenXieYiDialog(){
		setContentView(R.layout.activity_main);

		// The first dialog uses the type held in the static SPUtils.CurrOpenDialogType.
		CurrOpenDialogType = SPUtils.CurrOpenDialogType;

		ScrollView = findViewById(R.id.ScrollView);
		DescTextView = findViewById(R.id.DescTextView);
		TitleTextView = findViewById(R.id.TitleTextView);
		CancelButton = findViewById(R.id.CancelButton);
		OkButton = findViewById(R.id.OkButton);
		BackButton = findViewById(R.id.BackButton);
		// Needed so taps on the ClickableSpans installed later by getClickableHtml reach their
		// onClick.
		DescTextView.setMovementMethod(LinkMovementMethod.getInstance());

		DisplayMetrics dm = getResources().getDisplayMetrics();
		final View viewcontainer = findViewById(R.id.container_view);
		ViewGroup.LayoutParams layoutParams = viewcontainer.getLayoutParams();
		// The container takes 60% of screen height and 80% of width; on a 1080x1920 screen that is
		// 864 pixels wide and 1152 high.
		layoutParams.height = (int) (dm.heightPixels * 0.6);
		layoutParams.width = (int) (dm.widthPixels * 0.8);
		viewcontainer.setLayoutParams(layoutParams);

		ScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				View contentView = ScrollView.getChildAt(0);
				// Bottom edge of the visible window in content coordinates. With the 10-pixel
				// slack, a 500-pixel view scrolled to 1495 over 2000 pixels of content gives 1995
				// >= 1990, so it counts as the end.
				int scrollHeight = ScrollView.getHeight() + ScrollView.getScrollY();
				int rootHeight = contentView.getHeight();
				// show the back button once the text has been scrolled to the bottom
				if (scrollHeight >= rootHeight-10) {
					// Type 1 keeps BackButton hidden because it offers Ok and Cancel instead.
					if(CurrOpenDialogType != 1)
					{
						BackButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		OkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both branches do the same steps: store both keys, set the shared enter flag,
				// start SplashActivity and finish this activity so it is not left on the back
				// stack.
				if (isNeedShowPermission != null && isNeedShowPermission != "") {
					SPUtils.putString(MainActivity.this, "isNewUser_permissions", "isNewUser_permissions");
					SPUtils.putString(MainActivity.this, "isNeedShowPermission", "isNeedShowPermission");
					isNewPlayer = "isNewUser_permissions";
					SPUtils.SdkIsEnterGame = true;
					Intent intent = new Intent(MainActivity.this, SplashActivity.class);
					startActivity(intent);
					finish();

				} else {
					SPUtils.putString(MainActivity.this, "isNewUser_permissions", "isNewUser_permissions");
					SPUtils.putString(MainActivity.this, "isNeedShowPermission", "isNeedShowPermission");
					isNewPlayer = "isNewUser_permissions";
					SPUtils.SdkIsEnterGame = true;
					Intent intent = new Intent(MainActivity.this, SplashActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});

		CancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel ends the whole process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});


		BackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// IsBackToMain is false when the shared enter flag was set at the last
				// ChangeDialog; Back then just closes the activity.
				if (IsBackToMain) {
					if(CurrOpenDialogType==4)
					{
						// From type 4, Back goes to type 3 rather than to the main dialog.
						ChangeDialog(3, !SPUtils.SdkIsEnterGame);
					}
					else {
						// Back returns to dialog type 1 only while no stored key has been copied
						// into isNewPlayer; otherwise it closes.
						if (isNewPlayer == "" || isNewPlayer == null) {
							ChangeDialog(1, !SPUtils.SdkIsEnterGame);
						} else {
							finish();
						}
					}
				} else {
					finish();
				}

			}
		});

		// With a stored key and the enter flag false, the activity goes straight on to
		// SplashActivity. With the flag true, or with no stored key, it shows the stored dialog
		// type.
		isNewPlayer = SPUtils.getString(this, "isNewUser_permissions");
		isNeedShowPermission = SPUtils.getString(this, "isNeedShowPermission");
		if (isNewPlayer != null && isNewPlayer != "") {
			if(SPUtils.SdkIsEnterGame == false){

					if (isNeedShowPermission != null && isNeedShowPermission != "") {
						SPUtils.putString(this, "isNewUser_permissions", "isNewUser_permissions");
						SPUtils.putString(this, "isNeedShowPermission", "isNeedShowPermission");
						isNewPlayer = "isNewUser_permissions";
						SPUtils.SdkIsEnterGame = true;
						startActivity(new Intent(this, SplashActivity.class));
						finish();

					} else {
						SPUtils.putString(this, "isNewUser_permissions", "isNewUser_permissions");
						SPUtils.putString(this, "isNeedShowPermission", "isNeedShowPermission");
						isNewPlayer = "isNewUser_permissions";
						SPUtils.SdkIsEnterGame = true;
						startActivity(new Intent(this, SplashActivity.class));
						finish();
					}


			}
			else {
				IsBackToMain = false;
				ChangeDialog(CurrOpenDialogType, false);
			}
		} else {
			ChangeDialog(CurrOpenDialogType, true);
		}

	}

	/**
	 * Replaces one URLSpan with a ClickableSpan over the same range and flags. A URL containing a
	 * known marker switches the dialog via ChangeDialog, checked in the order 3, 2, 4. Any other
	 * URL goes to OpenThirdUrl. The URL is read at tap time from the removed URLSpan, which the
	 * closure still holds.
	 */
	private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
		int start = clickableHtmlBuilder.getSpanStart(urlSpan);
		int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
		int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
		ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View view) {
				String url = urlSpan.getURL();
				if(url.contains("yinsixieyi"))
				{
					ChangeDialog(3, true);
				}
				else if(url.contains("yonghuxieyi"))
				{
					ChangeDialog(2, true);
				}
				else if(url.contains("ertongxieyi"))
				{
					ChangeDialog(4, true);
				}
				else {
					OpenThirdUrl(url);
				}
			}
		};
		clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
		clickableHtmlBuilder.removeSpan(urlSpan);
	}

	/**
	 * Opens the URL with an ACTION_VIEW intent; if no app can handle it, the
	 * ActivityNotFoundException is printed and nothing else happens.
	 */
	private void OpenThirdUrl(String url)
	{
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		catch (NullPointerException | ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private CharSequence getClickableHtml(Spanned html) {
		SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(html);
		// Each URLSpan gives way to a ClickableSpan over the same range and with the same flags;
		// a tap runs only the first span at its place, which would otherwise be the URLSpan.
		URLSpan[] urls = clickableHtmlBuilder.getSpans(0, html.length(), URLSpan.class);
		for (final URLSpan urlSpan : urls) {
			setLinkClickable(clickableHtmlBuilder, urlSpan);
		}
		return clickableHtmlBuilder;
	}

	/**
	 * Records the type, may show a loading dialog, sets the title and starts the fetch for that
	 * type's page, then resets the scroll and buttons. A type outside 1 to 4 changes only scroll
	 * and buttons and keeps the old title and text.
	 */
	public void ChangeDialog(int type,boolean showDialog)
	{
		IsBackToMain = !SPUtils.SdkIsEnterGame;
		CurrOpenDialogType = type;
		activity = this;
		// Walks up to the outermost parent activity, so the loading dialog attaches to the root
		// when this activity is embedded.
		while (activity.getParent() != null) {
			activity = activity.getParent();
		}

		// Any failure in showing the loading dialog is swallowed so the content request still goes
		// out.
		try {
			if(_isShowAnimation)
			{
				if(activity != null) {
					LoadingDialog.getInstance(activity).show();
				}
			}
		}
		catch (Exception ex){
		}

		switch (CurrOpenDialogType)
		{
			case 1: {
				TitleTextView.setText(ConstValue.main_Title);
				PackageManager manager = this.getPackageManager();
				try {
					manager.getPackageInfo(this.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Extend.getInstance().getChannelType();
				getClickOKhttp("https://cdn.game-studio.example/resource/U3D/tianhai_main_index.html");
			}
			break;
			case 2:
				TitleTextView.setText(ConstValue.yonghuxieyi_Title);
				getClickOKhttp("https://api.game-studio.example/yhxy.html");
				break;
			case 3:
				TitleTextView.setText(ConstValue.yinsixieyi_Title);
				getClickOKhttp("https://api.game-studio.example/yszc.html");
				break;
			case 4:
				TitleTextView.setText(ConstValue.ertongxieyi_Title);
				getClickOKhttp("https://api.game-studio.example/etys.html");
				break;
		}
		// Each new type starts at the top; Ok and Cancel show only for type 1, Back for every
		// other type.
		ScrollView.scrollTo(0, 0);
		OkButton.setVisibility(CurrOpenDialogType == 1 ? View.VISIBLE : View.GONE);
		CancelButton.setVisibility(CurrOpenDialogType == 1 ? View.VISIBLE : View.GONE);
		BackButton.setVisibility(CurrOpenDialogType == 1 ? View.GONE : View.VISIBLE);
	}


	/**
	 * Bound to the main looper, so replies from the OkHttp callback thread touch views on the UI
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler gHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			// Only messages with what 1 and arg1 equal to the current type dismiss the loading
			// dialog and replace the text. For example, a type 2 reply arriving after a switch to
			// 3 is ignored, and the dialog stays up until the type 3 reply comes.
			if(msg.what==1&&msg != null&&msg.arg1==CurrOpenDialogType) {
				try {
					if(activity != null) {
						LoadingDialog.getInstance(activity).dismiss();
					}
				}
				catch (Exception ex){
				}
				// On failure, msg.obj holds the exception message (or, with none, the exception's
				// name), which is then shown as the dialog text.
				DescTextView.setText(getClickableHtml(Html.fromHtml(msg.obj.toString())));
			}
		}
	};

	/**
	 * Fetches url asynchronously with a new client and a 60-second connect timeout. Success and
	 * failure are both posted to gHandler as what 1, with the requested type in arg1.
	 */
	private void getClickOKhttp(final String url){
		// Each reply carries the type it was asked for; one that comes after a switch is dropped.
		final int type = CurrOpenDialogType;
		try {
			final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).build();
			final Request request = new Request.Builder().url(url).build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = type;
					msg.obj = e.getMessage() != null ? e.getMessage() : e.toString();
					gHandler.sendMessage(msg);
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// string() reads the whole body into memory and closes it; a read that fails is
					// shown as a failed fetch.
					final String str;
					try {
						str = response.body().string();
					} catch (IOException e) {
						onFailure(call, e);
						return;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = type;
					msg.obj = str;
					gHandler.sendMessage(msg);
				}
			});
		}
		catch (Exception ex)
		{
		}
	}


	/**
	 * True on API 23 and above, where these permissions are granted at run time.
	 */
	private boolean IsNeedCheckPermission(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * If phone-state and storage-write permissions are both granted, stores both keys and moves to
	 * SplashActivity. Otherwise, or if the check throws, it requests both with request code 1,
	 * whose answer arrives in onRequestPermissionsResult.
	 */
	private void CheckPermissions(){
			try {
			// 需要动态申请授权的权限
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					SPUtils.putString(this, "isNewUser_permissions", "isNewUser_permissions");
					SPUtils.putString(this, "isNeedShowPermission", "isNeedShowPermission");
					isNewPlayer = "isNewUser_permissions";
					SPUtils.SdkIsEnterGame = true;
					Intent intent = new Intent(this, SplashActivity.class);
					startActivity(intent);
					finish();
					} else {
						//权限未赋予，请求权限
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
			} catch (Exception ex) {
				 ActivityCompat.requestPermissions(MainActivity.this, new String[]{
						 Manifest.permission.READ_PHONE_STATE,
						 Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the shared enter flag each time this activity comes to the front, so a later
		// ChangeDialog sets IsBackToMain to true.
		SPUtils.SdkIsEnterGame = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(!_isShowAnimation){
			_isShowAnimation = true;
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
			// Returns false, so generic motion events are reported as not handled.
			return false;
	}

	/**
	 * The empty body stops the system Back key from closing the dialog; only BackButton, Ok and
	 * Cancel leave it.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Granted or not, both branches store the keys, set the enter flag and hand over to
		// SplashActivity.
		if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
			SPUtils.putString(this, "isNewUser_permissions", "isNewUser_permissions");
			SPUtils.putString(this, "isNeedShowPermission", "isNeedShowPermission");
			isNewPlayer = "isNewUser_permissions";
			SPUtils.SdkIsEnterGame = true;
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}else {
			SPUtils.putString(MainActivity.this, "isNewUser_permissions", "isNewUser_permissions");
			SPUtils.putString(MainActivity.this, "isNeedShowPermission", "isNeedShowPermission");
			isNewPlayer = "isNewUser_permissions";
			SPUtils.SdkIsEnterGame = true;
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
		}

	}

}
