/*
 * Shows a timed splash screen: a progress bar fills over about four seconds, then a grid of ad
 * banners is laid out and dropped into view, and finally a slider appears that the user swipes to
 * close the screen. onCreate reads colors and orientation from the intent extras, sizes every
 * dimension from the screen's short or long side, builds the views and starts the progress tick.
 * At 60% progress the tick, or later AdController's loaded callback, calls initAdViews to choose a
 * ShowType and place the banners in a hidden container, fades out the center icon and slides the
 * top band down. The end of that fade, in onAnimationEnd, reveals the banners; adReady,
 * adContainer and adsStarted are the shared state that keep the build and the reveal to a single
 * run. The code closes the screen only through requestClose and finishAd, from the back key or a
 * banner click in the fullscreen layout, or from a long enough swipe.
 */
package com.appflood;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.appflood.core.AdController;
import com.appflood.core.BannerEventListener;
import com.appflood.core.StatsReporter;
import com.appflood.core.TaskRunner;
import com.appflood.resources.AdImages;
import com.appflood.util.BitmapCodec;
import com.appflood.util.DeviceInfo;
import com.appflood.util.Logger;
import com.appflood.view.AnimatedImageView;
import com.appflood.view.ProgressLayout;

import java.util.Timer;
import java.util.TimerTask;

public class AFSplashScreenActivity extends Activity implements OnTouchListener, AnimationListener, BannerEventListener {
	/**
	 * The four ad layouts initAdViews can pick; the default SMALL_TWO_AD is still in place while
	 * createChildViews runs, since nothing assigns showType before initAdViews.
	 */
	enum ShowType {
		SMALL_TWO_AD, LARGE_THREE_AD, LARGE_SIX_AD, LARGE_FULLSCREEN_AD;
	}
	RelativeLayout rootLayout;
	RelativeLayout adContainer;
	RelativeLayout topLayout;
	RelativeLayout slideLayout;
	LinearLayout logoLayout;
	ImageView iconImage;
	ImageView centerImage;
	private View bottomView;
	TextView appNameText;
	TextView welcomeText;
	ProgressLayout progressBar;
	private AnimatedImageView sliderView;
	/**
	 * ARGB defaults for the top band, bottom band, banner backgrounds and text; onCreate replaces
	 * the top, bottom and text colors with any nonzero extra of the same role.
	 */
	private int topColor = 0xff61c4e8;
	private int bottomColor = 0xff343434;
	private int adBackgroundColor = 0xff7b7b7b;
	private int textColor = 0xffffffff;
	/**
	 * isPortrait comes from the "isPortrait" extra; onCreate sets isNarrow when the screen's short
	 * side is 640 px or less.
	 */
	boolean isPortrait = false;
	boolean isNarrow = true;
	ShowType showType = ShowType.SMALL_TWO_AD;

	int titleBarHeight = 0;
	/**
	 * Screen size in pixels with the title bar height taken off the vertical side; in landscape
	 * the width is the longer side of the display.
	 */
	float screenWidth = 480;
	float screenHeight = 800;
	/**
	 * Base sizes for a 480 px reference side; onCreate passes most of them through scale() once
	 * the factor is known, and initAdViews later rewrites topHeight, bottomHeight,
	 * loadingBottomMargin, welcomeTopMargin and leftMargin to fit the chosen ad layout.
	 */
	int bottomMargin = 15;
	int leftMargin = 34;
	private int logoWidth = 90;
	private int logoHeight = 90;
	int iconWidth = 68;
	int iconHeight = 68;
	int topHeight = 222;
	int bottomHeight = 250;
	private int progressWidth = 348;
	private int progressHeight = 5;
	private int sliderWidth = 250;
	int sliderHeight = 32;
	private int rightMargin = 20;
	int welcomeTopMargin = 20;
	int loadingBottomMargin = 30;

	/**
	 * Banner sizes in pixels; unlike the values above they are never passed through scale(), so a
	 * banner keeps these sizes on every screen.
	 */
	int largeAdWidth = 600;
	int largeAdHeight = 500;
	int smallAdWidth = 300;
	int smallAdHeight = 250;
	/**
	 * Gap between banners and around the container; onCreate sets it to 10 on narrow portrait
	 * screens and 42 on wide portrait screens or landscape screens taller than 720 px.
	 */
	int adMargin = 16;

	/**
	 * Pixels per reference pixel: the screen's short side divided by 480, so a 720 px side gives
	 * 1.5.
	 */
	private float scale = 1.0f;
	/**
	 * Outer size of the banner grid that initAdViews computes from the banner sizes and adMargin;
	 * it drives the top band height, the container margins and the drop-in distance.
	 */
	int adLayoutWidth = 0;
	int adLayoutHeight = 0;
	/**
	 * Set by the first end of the center icon's fade that finds a container, so the drop-in runs
	 * once.
	 */
	private boolean adsStarted = false;

	private Bitmap[] frames;
	/**
	 * elapsed grows by progressStep, which startProgress sets to TICK_DELAY (200 ms), on every
	 * tick; the bar is full when elapsed reaches 4000.
	 */
	int elapsed = 0;
	int progressStep = 0;
	static int TICK_DELAY = 200;
	/**
	 * Turned on by the first tick at or past 60% progress; from then on the tick never builds ads
	 * and only the AdController listener may build them.
	 */
	boolean adReady = false;

	/**
	 * touchStartX records where the swipe began; touchLastX is the raw x of the last move that
	 * scrolled, so each move scrolls only by the new distance.
	 */
	private float touchStartX = 0;
	private float touchLastX = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any throwable during setup is logged and not rethrown, so a failure leaves the activity
		// open with whatever views were built by then.
		try {

			// Full screen is the default only when the intent has no extras; with extras, a
			// missing "isFull" reads as false.
			boolean isFull = true;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				isFull = extras.getBoolean("isFull");
				isPortrait = extras.getBoolean("isPortrait");

				// Bundle.getInt returns 0 for a missing key, so 0 means keep the default color; a
				// color value of 0 cannot be passed this way.
				int tc = extras.getInt("top_color");
				int bc = extras.getInt("bottom_color");
				int txc = extras.getInt("text_color");
				if (tc != 0)
					this.topColor = tc;
				if (bc != 0)
					this.bottomColor = bc;
				if (txc != 0)
					this.textColor = txc;
			}

			if (isPortrait) {
				// From SDK 9 the sensor variants are used so the screen can follow the device
				// between both rotations of the requested orientation.
				if (DeviceInfo.sdkVersion >= 9) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				if (DeviceInfo.sdkVersion >= 9) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
			// The title removal and the fullscreen flag are set before setContentView, which
			// Android requires for window features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (isFull) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			int widthPixels = metrics.widthPixels;
			int heightPixels = metrics.heightPixels;
			titleBarHeight = AFListActivity.getTitleBarHeight(this);
			Logger.d("ww = " + widthPixels + " hh = " + heightPixels + "titleBar " + titleBarHeight);

			if (isPortrait) {
				screenWidth = widthPixels;
				screenHeight = heightPixels - titleBarHeight;
				// A portrait screen counts as narrow when its width, the short side, is 640 px or
				// less; narrow screens get the smaller banner gap and a shorter top band.
				isNarrow = (screenWidth <= 640);

				// topHeight is scaled here before scale is assigned below, so these calls use the
				// factor held at this point, 1.0 on a new instance.
				topHeight = scale(topHeight);
				if (isNarrow) {
					adMargin = 10;
					topHeight = scale(150);
				} else {
					adMargin = 42;
				}
				// The factor comes from the width here, e.g. 1080 / 480 = 2.25; every scale() call
				// after this line uses it.
				scale = screenWidth / 480.0f;
				Logger.d("portrait  wwwwwwww = " + screenWidth + " hhhhhhhhh = " + screenHeight + " mscale "
						+ scale);
				bottomMargin = scale(bottomMargin);
				iconWidth = scale(iconWidth);
				iconHeight = scale(iconHeight);
				bottomHeight = scale(bottomHeight);
				progressWidth = scale(progressWidth);
				progressHeight = scale(progressHeight);
				sliderWidth = scale(sliderWidth);
				sliderHeight = scale(sliderHeight);
				logoWidth = scale(logoWidth);
				logoHeight = scale(logoHeight);
				rightMargin = scale(rightMargin);
				welcomeTopMargin = scale(welcomeTopMargin);
				loadingBottomMargin = scale(loadingBottomMargin);
				leftMargin = scale(leftMargin);
			} else {
				// The longer display side becomes the width and the shorter the height, so a
				// 1280x720 display gives 1280 by 720 minus the title bar whichever way the metrics
				// report it before the landscape request takes effect.
				screenWidth = widthPixels > heightPixels ? widthPixels : heightPixels;
				screenHeight = (widthPixels > heightPixels ? heightPixels : widthPixels) - titleBarHeight;
				// Narrow uses the short side here; adMargin rises to 42 only when that side
				// exceeds 720 px, otherwise the 16 px default stays.
				isNarrow = (screenHeight <= 640);
				if (!isNarrow && screenHeight > 720) {
					adMargin = 42;
				}
				scale = screenHeight / 480.0f;
				Logger.d(" landscape wwwwwwww = " + screenWidth + " hhhhhhhhh = " + screenHeight + " mscale "
						+ scale);

				bottomMargin = scale(bottomMargin);
				iconWidth = scale(iconWidth);
				iconHeight = scale(iconHeight);
				// In landscape the top band takes most of the height (380 of the 480 reference)
				// and the bottom band 55; loadingBottomMargin below centers the slider in that
				// bottom band.
				topHeight = scale(380);
				bottomHeight = scale(55);
				progressWidth = scale(progressWidth);
				progressHeight = scale(progressHeight);
				sliderWidth = scale(sliderWidth);
				sliderHeight = scale(sliderHeight);
				logoWidth = scale(logoWidth);
				logoHeight = scale(logoHeight);
				rightMargin = scale(rightMargin);
				welcomeTopMargin = scale(welcomeTopMargin);
				leftMargin = scale(40);
				bottomHeight = scale(55);
				loadingBottomMargin = (bottomHeight - this.sliderHeight) / 2;

			}

			// The views must exist before setContentView and before startProgress, whose ticks
			// update progressBar and read the layout.
			createChildViews(this);
			setContentView(rootLayout);
			startProgress(this);
			AdController.setListener(new AdController.Listener() {

				@Override
				public void onLoaded() {
				  // This only acts once the progress tick has passed its 60% point. Before that,
				  // adReady is false and the tick itself builds the ads. Ads that the tick has
				  // built already are not built again.
				  if(adReady){
				    // The view work is posted through TaskRunner.runOnUiThread, so it runs there
				    // whichever thread calls onLoaded.
				    TaskRunner.runOnUiThread(new Runnable() {
				      @Override
				      public void run() {
		            // If the tick's earlier build found no connection, adContainer is still null
		            // and this call builds the ads.
		            if (adContainer != null)
		              return;
		            initAdViews(AFSplashScreenActivity.this);
		            final Animation anim = new AlphaAnimation(1.0f, 0.0f);
		            anim.setDuration(500);
		            anim.setAnimationListener(AFSplashScreenActivity.this);
		            centerImage.startAnimation(anim);
		            
		            
		            if (showType == ShowType.LARGE_FULLSCREEN_AD) {
		              topLayout.setVisibility(View.GONE);
		            } else {
		              // Slides the top band from its hidden negative top margin down to 0: each 10
		              // ms tick adds topHeight / 50, e.g. 300 / 50 = 6 px, so the band lands in
		              // about 500 ms, together with the icon fade.
		              final int step = topHeight * 10 / 500;
		              final Timer timer = new Timer();
		              timer.schedule(new TimerTask() {
		                @Override
		                public void run() {
		                  final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();

		                  params.topMargin += step;
		                  // Clamping at 0 keeps the last step from overshooting when topHeight is
		                  // not a multiple of step.
		                  if (params.topMargin >= 0) {
		                    params.topMargin = 0;
		                    timer.cancel();
		                  }
		                  final Runnable updateLayoutRun = new Runnable() {
		                    public void run() {
		                      rootLayout.updateViewLayout(topLayout, params);
		                    }
		                  };
		                  TaskRunner.runOnUiThread(updateLayoutRun);
		                }
		              }, 0, 10);

		            }
				      }
				    });
				  }
					
				}
			});

		} catch (Throwable t) {
			Logger.error(t, "onCreate");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed; it closes the screen only in the fullscreen layout,
		// while the other layouts close by swiping the slider.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showType == ShowType.LARGE_FULLSCREEN_AD) {
				requestClose();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The drop-in TranslateAnimations also report here and are ignored; only the center icon's
		// AlphaAnimation fade goes on.
		if (!(animation instanceof TranslateAnimation)) {
			if (animation instanceof AlphaAnimation) {
				centerImage.setVisibility(View.GONE);
				Logger.log();
				// Without a container, as when initAdViews found no connection, the icon just
				// stays hidden.
				if (adContainer == null)
					return;

				// Only the first fade end that finds a container reveals the ads.
				if (!adsStarted) {
					adsStarted = true;
				} else {
					return;
				}

				if (showType == ShowType.LARGE_FULLSCREEN_AD) {
					// The fullscreen banner grows from 10% to full size about its center while
					// fading in over 500 ms, and the method returns before the per-banner loop.
					final AnimationSet animations = new AnimationSet(true);
					final ScaleAnimation scaleIn = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF,
							0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					final AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
					animations.addAnimation(alpha);
					animations.addAnimation(scaleIn);
					animations.setStartOffset(0);
					animations.setDuration(500);
					animations.setInterpolator(new AccelerateInterpolator());
					if (adContainer != null) {
						adContainer.startAnimation(animations);
						adContainer.setVisibility(View.VISIBLE);
						return;
					}
				}
				int childCount = adContainer.getChildCount();
				Logger.d(" adlayout count " + childCount);
				for (int i = childCount - 1; i >= 0; i--) {
					int offsetX = 0;
					final int offsetY = 0;

					// The start offset is the container's distance from the top plus its own
					// height, so each banner starts fully above its final place: in portrait the
					// container sits below the top band, in landscape at its top margin inside the
					// band.
					int startOffsetY = (isPortrait) ? topHeight + adLayoutHeight
							: ((LayoutParams) adContainer.getLayoutParams()).topMargin + adLayoutHeight;
					TranslateAnimation anim = new TranslateAnimation(offsetX, offsetX, -startOffsetY, offsetY);
					anim.setAnimationListener(this);

					// Duration is (3 + order) * 500 ms, so a lower order lands sooner; by default
					// the last child gets order 1 (2000 ms). In landscape LARGE_SIX_AD, children
					// 3, 4, 5 get orders 0, 2, 3 and children 0, 1, 2 get 3, 5, 6, so the lower
					// row lands first, each row from left to right.
					int order = childCount - i;
					if (isPortrait) {
						// In portrait LARGE_THREE_AD child 0 gets order 2 and child 1 order 3, so
						// after the large banner (order 1, 2000 ms) the left small banner lands
						// before the right one.
						if (showType == ShowType.LARGE_THREE_AD) {
							if (i == 0) {
								order = childCount - i - 1;
							} else if (i == 1) {
								order = childCount - i + 1;
							}
						} else if (showType == ShowType.LARGE_SIX_AD) {
							if (i % 2 == 0) {
								order = childCount - i - 1;
							} else {
								order = childCount - i + 1;
							}
						}
					} else {
						// Landscape SMALL_TWO_AD: child 0 gets order 1 and child 1 order 2, so the
						// left banner lands first (2000 ms against 2500 ms).
						if (showType == ShowType.SMALL_TWO_AD) {
							if (i == 0) {
								order = childCount - i - 1;
							} else if (i == 1) {
								order = childCount - i + 1;
							}
						} else if (showType == ShowType.LARGE_SIX_AD) {
							if (i % 3 == 0) {
								order = childCount - i - 3;
							} else if (i % 3 == 2) {
								order = childCount - i + 2;
							}
						}
					}
					anim.setDuration((3 + order) * 500);

					anim.setInterpolator(new DecelerateInterpolator(3));

					View child = adContainer.getChildAt(i);
					if (child != null) {
						child.startAnimation(anim);
						// Each child is shown as its animation starts; the container, which
						// initAdViews added INVISIBLE, is shown too.
						child.setVisibility(View.VISIBLE);
					}
					if (adContainer != null) {
						adContainer.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * Builds the fixed view tree in rootLayout: a top band hidden above the screen, a bottom band
	 * below it, the logo row inside the top band, a center icon, the progress bar and a hidden
	 * slider strip. The ids set here are what the RelativeLayout rules here and in initAdViews
	 * refer to.
	 */
	private void createChildViews(Context context) {

		// root layout
		rootLayout = new RelativeLayout(context);

		// top layout
		topLayout = new RelativeLayout(context);
		topLayout.setId(8755);
		topLayout.setBackgroundColor(topColor);
		LayoutParams topLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, topHeight);
		topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The negative top margin hides the band above the screen; the progress tick or the ad
		// listener later slides it down to 0.
		topLayoutParams.topMargin = -topHeight;
		rootLayout.addView(topLayout, topLayoutParams);

		// welcome text
		welcomeText = new TextView(context);
		welcomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(20));
		welcomeText.setGravity(Gravity.CENTER);
		welcomeText.setTextColor(textColor);
		welcomeText.setText("Welcome!");
		RelativeLayout.LayoutParams welcomeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		welcomeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		welcomeParams.rightMargin = rightMargin;
		welcomeParams.topMargin = welcomeTopMargin;
		topLayout.addView(welcomeText, welcomeParams);

		// bottom background
		bottomView = new View(context);
		bottomView.setId(8756);
		bottomView.setBackgroundColor(bottomColor);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// Placed BELOW the top band by id, so the bottom color starts wherever the band ends as it
		// slides.
		bottomParams.addRule(RelativeLayout.BELOW, topLayout.getId());
		rootLayout.addView(bottomView, bottomParams);

		// --icon and name--
		boolean horizon = !isPortrait && (showType != ShowType.SMALL_TWO_AD);
		// icon and name layout
		logoLayout = new LinearLayout(context);
		logoLayout.setId(8806);
		logoLayout.setBackgroundColor(Color.TRANSPARENT);
		logoLayout.setOrientation(horizon ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams logoLayoutParams;
		{
			// icon image
			iconImage = new ImageView(context);
			iconImage.setImageResource(Logger.getAppIcon(context));
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
			iconParams.gravity = Gravity.CENTER_HORIZONTAL;
			logoLayout.addView(iconImage, iconParams);

			appNameText = new TextView(context);
			appNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(30));
			appNameText.setEllipsize(TruncateAt.END);
			appNameText.setGravity(Gravity.CENTER);
			appNameText.setSingleLine();
			appNameText.setTextColor(textColor);
			appNameText.setMaxWidth(scale(300));
			appNameText.setText(Logger.getAppName(context));

			LinearLayout.LayoutParams appNameLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			if (!horizon) {
				appNameLayoutParam.leftMargin = scale(20);
				appNameLayoutParam.gravity = Gravity.CENTER_VERTICAL;
			}
			logoLayout.addView(appNameText, appNameLayoutParam);

			logoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			logoLayoutParams.leftMargin = leftMargin;
			// In portrait the logo row sits at the bottom of the top band, in landscape near its
			// top.
			if (isPortrait) {
				logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				logoLayoutParams.bottomMargin = bottomMargin;
			} else {
				logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				logoLayoutParams.topMargin = horizon ? scale(111) : bottomMargin;
			}
			topLayout.addView(logoLayout, logoLayoutParams);
		}

		// center image
		centerImage = new ImageView(context);
		centerImage.setScaleType(ImageView.ScaleType.FIT_XY);
		centerImage.setImageResource(Logger.getAppIcon(context));
		RelativeLayout.LayoutParams centerImageParams = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
		centerImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(centerImage, centerImageParams);

		// progress
		progressBar = new ProgressLayout(context);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(progressWidth, progressHeight);
		progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The slider strip below uses the same bottom margin, so it appears where the progress bar
		// was once the bar is hidden.
		progressParams.bottomMargin = loadingBottomMargin;
		rootLayout.addView(progressBar, progressParams);

		sliderView = new AnimatedImageView(context);
		sliderView.setSlowSpeed();
		// cacheFrames runs after sliderView exists, since it hands the frames to it.
		cacheFrames();

		RelativeLayout.LayoutParams sliderViewParams = new RelativeLayout.LayoutParams(sliderWidth, sliderHeight);
		sliderViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		slideLayout = new RelativeLayout(context);
		// Hidden until the progress completes; its touches go to onTouch, which turns a horizontal
		// swipe into closing the screen.
		slideLayout.setVisibility(View.GONE);
		slideLayout.setOnTouchListener(this);

		slideLayout.addView(sliderView, sliderViewParams);
		RelativeLayout.LayoutParams slideParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				sliderHeight);
		slideParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		slideParams.bottomMargin = loadingBottomMargin;
		rootLayout.addView(slideLayout, slideParams);
	}

	/**
	 * In the fullscreen layout any banner click closes the screen; otherwise the clicked banner is
	 * replaced in place by a fresh banner of the same type.
	 */
	public final void onBannerViewClick(final View v) {

		if (showType == ShowType.LARGE_FULLSCREEN_AD) {
			requestClose();
			return;
		}

		if (adContainer != null) {
			// If v is not a child the index stays 0, and the new banner is inserted first.
			int index = 0;
			for (int i = 0; i < adContainer.getChildCount(); i++) {
				if (v == adContainer.getChildAt(i)) {
					index = i;
					break;
				}
			}

			AFBannerView oldBanner = (AFBannerView) v;
			int adType = oldBanner.getType();

			adContainer.removeView(v);

			// Reusing the old layout params and id keeps the RelativeLayout rules working, since
			// neighbours place themselves RIGHT_OF or BELOW that id.
			RelativeLayout.LayoutParams adLayout = (RelativeLayout.LayoutParams) v.getLayoutParams();
			AFBannerView banner = new AFBannerView(getBaseContext(), adType);
			banner.setBackgroundColor(adBackgroundColor);
			banner.setBannerEventListener(this);

			adContainer.addView(banner, index, adLayout);
			banner.setId(v.getId());
		}
	}

	/**
	 * Removes the banners, resets AdController.splashState to 0 and reports a stats event of type
	 * 257 before finishing; it touches views, so requestClose runs it on the UI thread.
	 */
	private void finishAd() {
		Logger.log();
		if (adContainer != null) {
			adContainer.removeAllViews();
			adContainer = null;
		}

		AdController.splashState = 0;
		StatsReporter.getInstance().report(false, Logger.toMap("type", 257));
		finish();
	}

	/**
	 * Runs finishAd directly on the UI thread and posts it there from any other thread.
	 */
	private void requestClose() {
		if (TaskRunner.isUiThread()) {
			finishAd();
		} else {
			TaskRunner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finishAd();
				}
			});
		}
	}

	final AFBannerView createBannerView(final Context context, int adType) {
		final AFBannerView banner = new AFBannerView(context, adType);
		banner.setBackgroundColor(adBackgroundColor);
		banner.setBannerEventListener(this);
		banner.showDefaultText();

		// A click resizes the banner to its current measured width and height.
		banner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				banner.setSize(banner.getWidth(), banner.getHeight(), 0);

			}
		});
		return banner;
	}

	// picks the ad layout from the server setting and places the banners in the layout
	private void initAdViews(Context context) {
		// Without a connection nothing is built and adContainer stays null, which lets the
		// AdController listener try again later.
		if (AppFlood.isConnected()) {
			// Values 0 to 3 map to the four layouts in order; any other value keeps the current
			// showType.
			switch (AdController.splashType) {
			case 0:
				showType = ShowType.SMALL_TWO_AD;
				break;
			case 1:
				showType = ShowType.LARGE_THREE_AD;
				break;
			case 2:
				showType = ShowType.LARGE_SIX_AD;
				break;
			case 3:
				showType = ShowType.LARGE_FULLSCREEN_AD;
				break;
			default:
				break;
			}
			// The screen then overrides the choice: narrow screens always get SMALL_TWO_AD and
			// wide screens never do, moving to LARGE_THREE_AD; a wide landscape screen also trades
			// LARGE_FULLSCREEN_AD for LARGE_THREE_AD, so the fullscreen layout only appears on
			// wide portrait screens.
			if (isNarrow && showType != ShowType.SMALL_TWO_AD) {
				showType = ShowType.SMALL_TWO_AD;
			} else if (!isNarrow) {
				Logger.d(" change to three mshowType " + showType);
				if (showType == ShowType.SMALL_TWO_AD) {
					showType = ShowType.LARGE_THREE_AD;
				} else if (!isPortrait && showType == ShowType.LARGE_FULLSCREEN_AD) {
					showType = ShowType.LARGE_THREE_AD;
				}
			}

			// Landscape layouts other than SMALL_TWO_AD place the ads beside the logo, so the logo
			// row is rebuilt as a column, icon over name, near the top of the band.
			boolean horizon = !isPortrait && (showType != ShowType.SMALL_TWO_AD);
			if (horizon) {
				logoLayout.removeAllViews();
				logoLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
				iconParams.gravity = Gravity.CENTER_HORIZONTAL;
				logoLayout.addView(iconImage, iconParams);
				LinearLayout.LayoutParams appNameLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				logoLayout.addView(appNameText, appNameLayoutParam);
				RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				logoLayoutParams.leftMargin = leftMargin;
				if (isPortrait) {
					logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					logoLayoutParams.bottomMargin = bottomMargin;
				} else {
					logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					logoLayoutParams.topMargin = scale(111);
				}
				topLayout.updateViewLayout(logoLayout, logoLayoutParams);
			}

			adContainer = new RelativeLayout(context);
			// If the title bar height was 0 in onCreate it is measured again now and taken off
			// screenHeight.
			if (titleBarHeight <= 0) {
				titleBarHeight = AFListActivity.getTitleBarHeight(this);
				screenHeight -= titleBarHeight;
			}
			Logger.d("initAdViews h = " + screenHeight);

			// Banner ids start at 8765 and each banner's rules point at id - 1, the banner before
			// it, so banners must be added in this order.
			switch (showType) {
			// Stacked in portrait, side by side in landscape; e.g. narrow portrait with adMargin
			// 10 gives a container 300 wide and 2 * 250 + 10 = 510 high.
			case SMALL_TWO_AD: {
				AFBannerView first = createBannerView(context, 23);
				first.setId(8765);
				RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(smallAdWidth, smallAdHeight);
				firstParams.addRule(isPortrait ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_LEFT);
				adContainer.addView(first, firstParams);
				AFBannerView second = createBannerView(context, 23);
				second.setId(8766);
				RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(smallAdWidth, smallAdHeight);
				secondParams.addRule(isPortrait ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF, second.getId() - 1);
				if (isPortrait) {
					secondParams.topMargin = adMargin;
				} else {
					secondParams.leftMargin = adMargin;
				}
				adContainer.addView(second, secondParams);
				adLayoutWidth = isPortrait ? smallAdWidth : 2 * smallAdWidth + adMargin;
				adLayoutHeight = isPortrait ? 2 * smallAdHeight + adMargin : smallAdHeight;
				break;
			}
			// In portrait the two small banners sit side by side above the 600x500 banner, e.g.
			// 642 by 792 with adMargin 42; in landscape they stack left of it, 916 by 516 with
			// adMargin 16.
			case LARGE_THREE_AD: {
				AFBannerView first = createBannerView(context, 23);
				first.setId(8765);
				RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(smallAdWidth, smallAdHeight);
				firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				firstParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				adContainer.addView(first, firstParams);
				AFBannerView second = createBannerView(context, 23);
				second.setId(8766);
				RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(smallAdWidth, smallAdHeight);
				if (isPortrait) {
					secondParams.addRule(RelativeLayout.RIGHT_OF, second.getId() - 1);
					secondParams.addRule(RelativeLayout.ALIGN_TOP, second.getId() - 1);
					secondParams.leftMargin = adMargin;
				} else {
					secondParams.addRule(RelativeLayout.ALIGN_LEFT, second.getId() - 1);
					secondParams.addRule(RelativeLayout.BELOW, second.getId() - 1);
					secondParams.topMargin = adMargin;
				}
				adContainer.addView(second, secondParams);
				AFBannerView large = createBannerView(context, 24);
				large.setId(8767);
				RelativeLayout.LayoutParams largeParams = new RelativeLayout.LayoutParams(largeAdWidth, largeAdHeight);
				if (isPortrait) {
					largeParams.addRule(RelativeLayout.BELOW, large.getId() - 1);
					largeParams.topMargin = adMargin;
				} else {
					largeParams.addRule(RelativeLayout.RIGHT_OF, large.getId() - 1);
					largeParams.leftMargin = adMargin;
				}
				adContainer.addView(large, largeParams);
				adLayoutWidth = isPortrait ? 2 * smallAdWidth + adMargin : smallAdWidth + largeAdWidth + adMargin;
				adLayoutHeight = isPortrait ? smallAdHeight + largeAdHeight + adMargin : 2 * smallAdHeight + adMargin;
				break;
			}
			// A grid of 2 columns by 3 rows in portrait or 3 by 2 in landscape: the first banner
			// of each row aligns left, the others go RIGHT_OF the previous one, and later rows go
			// BELOW the banner one row earlier. Landscape with adMargin 16 gives 3 * 300 + 2 * 16
			// = 932 by 516.
			case LARGE_SIX_AD:
				for (int i = 0; i < 6; i++) {
					AFBannerView banner = createBannerView(context, 23);
					banner.setId(i + 8765);
					RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(smallAdWidth,
							smallAdHeight);
					if (i % (isPortrait ? 2 : 3) == 0) {
						bannerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					} else {
						bannerParams.addRule(RelativeLayout.RIGHT_OF, banner.getId() - 1);
						bannerParams.leftMargin = adMargin;
					}
					if (i > (isPortrait ? 1 : 2)) {
						bannerParams.addRule(RelativeLayout.BELOW, banner.getId() - (isPortrait ? 2 : 3));
						bannerParams.topMargin = adMargin;
					} else {
						bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					adContainer.addView(banner, bannerParams);
				}
				adLayoutWidth = isPortrait ? 2 * smallAdWidth + adMargin : 3 * smallAdWidth + 2 * adMargin;
				adLayoutHeight = isPortrait ? 3 * smallAdHeight + 2 * adMargin : 2 * smallAdHeight + adMargin;
				break;
			case LARGE_FULLSCREEN_AD: {
				AFBannerView banner = createBannerView(context, 22);
				RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				adContainer.addView(banner, bannerParams);
				// The container fills its parent.
				adLayoutWidth = LayoutParams.FILL_PARENT;
				adLayoutHeight = LayoutParams.FILL_PARENT;
				break;
			}
			default:
				break;
			}

			// In landscape the top band shrinks to what the welcome text (or the icon row for
			// SMALL_TWO_AD), the ads and two margins need, and the bottom band takes the rest with
			// the slider centered in it. Example: topHeight 570, a 30 px welcome margin, 40 px of
			// text, 516 px of ads and margin 16 leave -48, so nothing shrinks and topHeight
			// becomes screenHeight - bottomHeight.
			int topOffset = 0;
			if (!isPortrait) {
				int extraHeight = showType != ShowType.SMALL_TWO_AD
						? topHeight - welcomeTopMargin - welcomeText.getHeight() - adLayoutHeight - 2 * adMargin
						: topHeight - iconHeight - bottomMargin - adLayoutHeight - 2 * adMargin;
				if (extraHeight > 0) {
					topHeight -= extraHeight;
					bottomHeight = (int) (screenHeight - topHeight);
					loadingBottomMargin = (bottomHeight - sliderHeight) / 2;
				} else {
					topHeight = (int) (screenHeight - bottomHeight);
				}
				RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
				topParams.height = topHeight;
				rootLayout.updateViewLayout(topLayout, topParams);
			} else {
				// In portrait the height left after the ads and two margins is split 2:1 between
				// the top band and the bottom strip. Example: screenHeight 1280, adMargin 42 and
				// 792 px of ads leave 404, so topHeight = 808 / 3 - 42 = 227, the strip is 134
				// with the slider centered in it, and the ads start 84 px below the band.
				int freeHeight = (int) (screenHeight - 2 * adMargin - adLayoutHeight);
				topHeight = 2 * freeHeight / 3 - adMargin;
				RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
				topParams.height = topHeight;
				rootLayout.updateViewLayout(topLayout, topParams);
				topOffset = adMargin;
				int bottomAreaHeight = freeHeight / 3;
				loadingBottomMargin = (bottomAreaHeight - sliderHeight) / 2;
				Logger.d(" bottom H " + bottomAreaHeight + " mAdMargin " + adMargin + "mAdLayoutHeight "
						+ adLayoutHeight);
			}
			RelativeLayout.LayoutParams slideParams = (RelativeLayout.LayoutParams) slideLayout.getLayoutParams();
			slideParams.bottomMargin = loadingBottomMargin;
			rootLayout.updateViewLayout(slideLayout, slideParams);
			// In landscape topOffset is half the height left after the top band, the slider with
			// its margins, the ads and one margin.
			if (topOffset <= 0) {
				topOffset = (int) ((screenHeight - topHeight - 2 * loadingBottomMargin - sliderHeight
						- adLayoutHeight - adMargin) / 2.0f);
			}
			Logger.d("  topmargin " + topOffset);

			int adTopMargin;
			// A negative offset falls back to a plain adMargin.
			if (topOffset < 0) {
				adTopMargin = adMargin;
				if (isPortrait) {
					RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
					topHeight = (int) (screenHeight - loadingBottomMargin - sliderHeight - adLayoutHeight
							- 2 * adMargin);
					topParams.height = topHeight;
					rootLayout.updateViewLayout(topLayout, topParams);
				}
			} else {
				adTopMargin = topOffset + adMargin;
			}

			// In portrait the container goes below the top band, centered, in rootLayout; the
			// fullscreen layout gets no rules and fills the root. It is added INVISIBLE and shown
			// by onAnimationEnd after the icon fade.
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(adLayoutWidth, adLayoutHeight);
			if (isPortrait) {
				if (showType != ShowType.LARGE_FULLSCREEN_AD) {
					adParams.addRule(RelativeLayout.BELOW, topLayout.getId());
					adParams.topMargin = adTopMargin;
					adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					Logger.d(" mAdLayoutHeight = " + adLayoutHeight + " topMargin = " + adTopMargin + " h = " + screenHeight
							+ " topbackHeight " + topHeight + " mLoadingBottomMargin= " + loadingBottomMargin
							+ " mSlideHeight " + sliderHeight);
				}
				adContainer.setVisibility(View.INVISIBLE);
				rootLayout.addView(adContainer, adParams);
			} else {
				// In landscape the container is added inside the top band, so it moves down with
				// the band as it slides in.
				if (showType == ShowType.SMALL_TWO_AD) {
					adParams.addRule(RelativeLayout.BELOW, logoLayout.getId());
					adParams.topMargin = adTopMargin;
					adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
					// Ads beside the logo are centered in the width the logo row and its margin
					// leave; when that is negative the logo margin drops to scale(5) and the logo
					// width is capped so the ads fit after adMargin.
					int adLeftMargin = (int) (screenWidth - logoLayout.getWidth() - leftMargin - adLayoutWidth) / 2;
					if (adLeftMargin < 0) {
						leftMargin = scale(5);
						int logoMaxWidth = (int) (screenWidth - leftMargin - adLayoutWidth - 2 * adMargin);
						RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoLayout
								.getLayoutParams();
						logoParams.width = logoMaxWidth;
						logoParams.leftMargin = leftMargin;
						topLayout.updateViewLayout(logoLayout, logoParams);
						adLeftMargin = adMargin;
					}
					adParams.addRule(RelativeLayout.RIGHT_OF, logoLayout.getId());
					adParams.leftMargin = adLeftMargin;
					adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// spareHeight is half the band height left below the welcome text after the
					// ads and two margins; when negative, the welcome margin is dropped and the
					// ads are centered in what is left, clamped at 0.
					int spareHeight = (topHeight - welcomeTopMargin - adLayoutHeight - welcomeText.getHeight()
							- 2 * adMargin) / 2;
					int adTop;
					if (spareHeight < 0) {
						RelativeLayout.LayoutParams welcomeParams = (RelativeLayout.LayoutParams) welcomeText
								.getLayoutParams();
						welcomeTopMargin = 0;
						welcomeParams.topMargin = welcomeTopMargin;
						topLayout.updateViewLayout(welcomeText, welcomeParams);
						int centeredTop = (topHeight - welcomeTopMargin - adLayoutHeight - welcomeText.getHeight()) / 2;
						adTop = centeredTop <= 0 ? 0 : centeredTop;
					} else {
						adTop = spareHeight + adMargin;
					}
					// The welcome text height and margin are added so the ads always sit below the
					// text.
					adParams.topMargin = adTop + welcomeText.getHeight() + welcomeTopMargin;
				}
				adContainer.setVisibility(View.INVISIBLE);
				topLayout.addView(adContainer, adParams);
			}
			// Reached only after a layout was built, so the stats event marks a shown splash.
			StatsReporter.getInstance().report(true, 257);
		}
	}

	/**
	 * A runnable reposts itself every TICK_DELAY ms: at 200 ms per tick progress reaches 0.6 at
	 * 2400 ms, the last repost happens at 4000 ms, and the tick at 4200 ms hides the bar.
	 */
	private void startProgress(Context context) {
		progressStep = TICK_DELAY;

		final Runnable progressRun = new Runnable() {
			@Override
			public void run() {
				elapsed += progressStep;
				float progress = elapsed / 4000.0f;

				progressBar.setProgress(progress);
				// The ads are tried here once, connected or not; without a connection adReady
				// still turns true and only the AdController listener can build them later.
				if (progress >= 0.6f && !adReady) {
					adReady = true;

					if (AppFlood.isConnected()) {
						initAdViews(AFSplashScreenActivity.this);

						final Animation anim = new AlphaAnimation(1.0f, 0.0f);
						anim.setDuration(500);
						anim.setAnimationListener(AFSplashScreenActivity.this);
						centerImage.startAnimation(anim);

						// The fullscreen layout hides the top band and the progress bar, leaving
						// the banner container to fill the root.
						if (showType == ShowType.LARGE_FULLSCREEN_AD) {
							topLayout.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						} else {
							// The Timer runs on its own thread, so it only changes the params
							// object and posts updateViewLayout to the UI thread; cancel() stops
							// it once the margin reaches 0.
							final int step = topHeight * 10 / 500;
							final Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topLayout
											.getLayoutParams();

									params.topMargin += step;
									if (params.topMargin >= 0) {
										params.topMargin = 0;
										timer.cancel();
									}
									final Runnable updateLayoutRun = new Runnable() {
										public void run() {
											rootLayout.updateViewLayout(topLayout, params);
										}
									};
									TaskRunner.runOnUiThread(updateLayoutRun);
								}
							}, 0, 10);

						}
					}
				}

				// After the last tick the slider replaces the bar, except in the fullscreen
				// layout, which has no slider and closes by back key or click.
				if (elapsed <= 4000) {
					TaskRunner.postDelayed(this, TICK_DELAY);
				} else {
					progressBar.setVisibility(View.GONE);

					if (showType != ShowType.LARGE_FULLSCREEN_AD)
						slideLayout.setVisibility(View.VISIBLE);
				}
			}
		};

		TaskRunner.postDelayed(progressRun, TICK_DELAY);
	}

	/**
	 * Decodes the 22 slider frames from AdImages.frames, which must hold at least 22 entries,
	 * stores each re-encoded frame's bytes in the TaskRunner cache under its index as a string
	 * ("0" to "21"), and gives the array to sliderView; a frame that decodes to null leaves its
	 * slot null.
	 */
	private void cacheFrames() {
		frames = new Bitmap[22];
		for (int i = 0; i < frames.length; i++) {
			Bitmap frame = BitmapCodec.decode(AdImages.frames[i]);
			String encodedImage = BitmapCodec.encode(frame);
			byte[] byteFrame = encodedImage.getBytes();
			TaskRunner.getCache().put(i + "", byteFrame);
			if (frame != null)
				frames[i] = frame;
		}
		sliderView.setFrames(frames);
	}

	/**
	 * Converts a reference size through Logger.scaleSize with the current factor; calls made
	 * before onCreate assigns scale use 1.0.
	 */
	private int scale(int value) {
		return Logger.scaleSize(value, this.scale);
	}

	/**
	 * Turns a horizontal drag on the slider strip into a scroll of the root's parent, closing the
	 * screen when dragged far enough and springing back on release; returning true on ACTION_DOWN
	 * keeps later move and up events coming.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v == slideLayout) {
			ViewGroup rootParent = (ViewGroup) rootLayout.getParent();
			float rawX = event.getRawX();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchLastX = rawX;
				touchStartX = rawX;
				return true;

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// margin is the new finger movement reversed: dragging right 20 px gives -20, and
				// a negative scrollBy moves the content right. Leftward moves apply only while the
				// content is still right of its origin (scrollX < 0), so it cannot be pushed left.
				float margin = -rawX + touchLastX;
				Logger.d(" margin" + margin);
				if (rootParent != null) {
					if (margin < 0 || (margin > 0 && rootParent.getScrollX() < 0)) {
						Logger.d(" margin" + margin + " mTouchLastRawX = " + touchLastX + " ww = " + rawX + " mTouchOriginalX "
								+ touchStartX);
						touchLastX = rawX;
						// Landscape multiplies the movement by 3. The screen closes once the
						// offset passes half the width in portrait or the whole width in
						// landscape: 360 px of drag on a 720 px portrait screen, about 427 px of
						// finger travel on a 1280 px landscape screen.
						int speed = isPortrait ? 1 : 3;
						rootParent.scrollBy((int) margin * speed, 0);

						if (Math.abs(rootParent.getScrollX()) > (screenWidth * (isPortrait ? 1 : 2) / 2.0f)) {
							requestClose();
							// A disabled view no longer passes touches to its OnTouchListener, so
							// further swipes stop while the close is pending.
							slideLayout.setEnabled(false);
							return true;
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
				final RelativeLayout parent = rootLayout;

				// The offset at release is read once, so every step has the same size; the Timer
				// thread only posts each step to the UI thread.
				final float releaseScrollX = ((ViewGroup) parent.getParent()).getScrollX();
				final int da = 5;
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						final ViewGroup rootParent = (ViewGroup) parent.getParent();
						if (rootParent != null) {
							final Runnable updateLayoutRun = new Runnable() {
								public void run() {
									// On release, the content springs back every 5 ms by 10% of
									// the offset at release. For example, -300 returns in steps of
									// 30, about 50 ms in total. The timer stops and snaps to 0
									// once scrollX reaches 0 or more. A step rounds up to a whole
									// pixel, so a short drag of a few pixels returns too.
									int step = -(int) Math.floor(releaseScrollX * da / 50.0f);
									rootParent.scrollBy(step, 0);

									if (rootParent.getScrollX() >= 0) {
										rootParent.scrollTo(0, 0);
										timer.cancel();
									}
								}
							};
							TaskRunner.runOnUiThread(updateLayoutRun);
						}
					}
				}, 0, 5);
			}

		}
		// Move, up and cancel events return false, so they are not reported as consumed.
		return false;

	}

}
