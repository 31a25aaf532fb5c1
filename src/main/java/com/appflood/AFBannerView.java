package com.appflood;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appflood.core.AdController;
import com.appflood.core.BannerEventListener;
import com.appflood.core.TaskRunner;
import com.appflood.net.HttpRequest;
import com.appflood.util.Logger;
import com.appflood.view.AdCardView;
import com.appflood.view.SimpleCardView;
import com.appflood.view.TitleCardView;

import org.json.JSONObject;

/**
 * A banner that shows one ad of its type from the ad server: 22 fullscreen, 23 small, 24 large.
 */
public class AFBannerView extends RelativeLayout {
	private final int type;
	private BannerEventListener listener;
	private boolean loaded = false;
	private Bitmap image;
	private String title;
	private String description;

	public AFBannerView(Context context, int type) {
		super(context);
		this.type = type;
		HttpRequest request = new HttpRequest(AdController.serverUrl + "/ad?type=" + type, (byte) 0);
		request.setListener(new HttpRequest.Listener() {
			@Override
			public void onFinished(HttpRequest r) {
				try {
					JSONObject ad = new JSONObject(new String(r.getData()));
					title = ad.getString("title");
					description = ad.getString("description");
					loadImage(ad.getString("image"));
				} catch (Exception e) {
					onFailed(r, 0);
				}
			}

			@Override
			public void onFailed(HttpRequest r, int status) {
				Logger.d("no ad of type " + AFBannerView.this.type + ", status " + status);
			}
		});
		request.start();
	}

	private void loadImage(String path) {
		HttpRequest request = new HttpRequest(AdController.serverUrl + path, (byte) 0);
		request.setListener(new HttpRequest.Listener() {
			@Override
			public void onFinished(HttpRequest r) {
				image = r.getBitmap();
				adLoaded();
			}

			@Override
			public void onFailed(HttpRequest r, int status) {
				adLoaded();
			}
		});
		request.start();
	}

	/**
	 * Places the card at the banner's own size once the ad has arrived, or when the banner is
	 * laid out later.
	 */
	private void adLoaded() {
		TaskRunner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (getWidth() > 0)
					setSize(getWidth(), getHeight(), 0);
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (loaded && w > 0)
			setSize(w, h, 0);
	}

	public int getType() {
		return type;
	}

	public void setBannerEventListener(BannerEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows a short text until the ad card is placed.
	 */
	public void showDefaultText() {
		TextView text = new TextView(getContext());
		text.setText("Loading ad...");
		text.setTextColor(0xffffffff);
		text.setGravity(Gravity.CENTER);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Places the ad card, sized for width x height with the given inset, in place of the text.
	 */
	public void setSize(int width, int height, int inset) {
		AdCardView card = type == 22
				? new SimpleCardView(getContext(), ratio(width, height, inset, 486, 251), inset)
				: new TitleCardView(getContext(), ratio(width, height, inset, 447, 300), inset);
		card.setAd(image, title, description);
		card.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onBannerViewClick(AFBannerView.this);
			}
		});
		removeAllViews();
		addView(card, new LayoutParams(width, height));
	}

	/**
	 * @return the scale at which a card designed at cardWidth x cardHeight, with the inset on each
	 *         side, fits width x height.
	 */
	private static float ratio(int width, int height, int inset, float cardWidth, float cardHeight) {
		return Math.min(width / (cardWidth + 2 * inset), height / (cardHeight + 2 * inset));
	}
}
