/*
 * Lists the photo albums handed in by the caller and returns the one tapped. The album list comes
 * from the launching intent, and each row shows a round cover, the bucket name and the photo
 * count. A tap puts the chosen Album into the result intent with code PHOTOSUCCESS, then finishes;
 * Cancel finishes with no result.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.Album;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.views.ViewQueryEx;

import java.util.List;

public class PickPhotoAlbumActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Equals Activity.RESULT_FIRST_USER rather than RESULT_OK, so the caller must test resultCode
	 * against this constant.
	 */
	public static final int PHOTOSUCCESS = 1;

	private ListView albumListView;

	private List<Album> albumList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		albumList = (List<Album>) getIntent()
				.getSerializableExtra("album");
		initActionBar();
		// initViews must come before initAdapter, which sets the adapter on the list view found
		// there.
		initViews();
		initAdapter(albumList);
	}

	private void initActionBar() {
		// The left button is hidden, leaving Cancel and the system back key to leave the screen.
		customizeActionBar().setLeftButtonVisibility(View.INVISIBLE)
				.setTitle("相册").setRightButtonText("取消")
				.setRightButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						backPhotoActivity();
					}
				}).show();
	}

	private void initViews() {
		albumListView = (ListView) findViewById(R.id.lv_album);
		albumListView.setOnItemClickListener(this);
	}

	private void initAdapter(List<Album> albumList) {
		ListAdapter adapter = new ModelAdapter<Album>(this,
				R.layout.item_photo_album, albumList) {
			// The count is wrapped in parentheses, e.g. an album of 12 photos shows (12).
			@Override
			protected void bindModelToView(Album model, View view) {
				// The cover is the album's first photo loaded from local storage. The combined
				// album of a device without images has none and shows the empty-uri image.
				ViewQueryEx.getInstance(view)
						.$(R.id.iv_photo)
						.placeholder(R.drawable.pic_load_start)
						.forEmptyUri(R.drawable.pic_load_start)
						.onFail(R.drawable.pic_load_failed)
						.displayRound(model.getPhotoList().isEmpty() ? "" :
								"file://"
										+ model.getPhotoList().get(0)
												.getImagerUrl(), 0)
						.$(R.id.tv_album_name).text(model.getBucketName())
						.$(R.id.tv_photo_count)
						.text("(" + model.getCount() + ")")
						.$(R.id.iv_select).gone(model.getIsSelected());
			}
		};

		albumListView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taken from the adapter, so this is the Album at the row's position in the list passed
		// in.
		Album album = (Album) parent.getAdapter().getItem(position);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("album", album);
		intent.putExtras(bundle);
		setResult(PHOTOSUCCESS, intent);
		finish();
	}

	/**
	 * With no setResult call, the caller receives RESULT_CANCELED and no data intent.
	 */
	private void backPhotoActivity() {
		// Cancel returns no result: back to the photo grid, as its own Cancel does.
		finish();
	}

}
