/*
 * Lists the device's image albums and returns the tapped one to PickPhotoActivity.
 * loadInBackground overrides a BaseActivity hook: it queries MediaStore, groups rows by BUCKET_ID
 * into albums in albumHashMap, puts a combined album first and posts the adapter setup to the UI
 * thread. A tap sends that Album back as a serializable extra with PHOTOSUCCESS and finishes.
 */
package com.dramenia.pigeon.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Album;
import com.dramenia.pigeon.models.Photo;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.views.ViewQueryEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PickPhotoAlbumActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private ContentResolver contentResolver;
	/**
	 * Row count of the query, used as the count of the combined album.
	 */
	private int totalNum;
	private ListView albumListView;
	/**
	 * All photos, newest _ID first, shared as the combined album's photo list.
	 */
	private List<Photo> photos = new ArrayList<Photo>();
	/**
	 * Albums keyed by BUCKET_ID, filled only by findAlbums.
	 */
	private HashMap<String, Album> albumHashMap = new HashMap<String, Album>();
	boolean hasBuildImagesBucketList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album);
		contentResolver = getContentResolver();
		getServiceWorkerManager().load();
		initViews();
		initData();
	}

	private void initViews() {
		albumListView = (ListView) findViewById(R.id.lv_album);
		albumListView.setOnItemClickListener(this);
	}

	@Override
	public void loadInBackground() throws Exception {
		super.loadInBackground();
		findAlbums();
		final List<Album> albums = getImagesBucketList();

		runOnUiThread(() -> { initAdapter(albums); });
	}

	private String[] columns = { MediaStore.Images.Media._ID,
			MediaStore.Images.ImageColumns.BUCKET_ID,
			MediaStore.Images.ImageColumns.PICASA_ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE,
			MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

	/**
	 * Same grouping as in PickPhotoActivity; an empty store leaves the map empty and totalNum 0,
	 * and the returned map is the field itself.
	 */
	private HashMap<String, Album> findAlbums() {

		Cursor cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
				null, MediaStore.Images.Media._ID + " DESC");

		if (cursor.moveToFirst()) {
			int photoIDIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			int photoPathIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			int photoNameIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			int photoTitleIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
			int photoSizeIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
			int bucketDisplayNameIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			int bucketIdIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
			int picasaIdIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.PICASA_ID);

			totalNum = cursor.getCount();
			LogDog.i(totalNum);
			do {
				int _id = cursor.getInt(photoIDIndex);
				String name = cursor.getString(photoNameIndex);
				String path = cursor.getString(photoPathIndex);
				String title = cursor.getString(photoTitleIndex);
				String size = cursor.getString(photoSizeIndex);
				String bucketName = cursor.getString(bucketDisplayNameIndex);
				String bucketId = cursor.getString(bucketIdIndex);
				String picasaId = cursor.getString(picasaIdIndex);

				// Rows that share a BUCKET_ID share one Album named by the first such row; buckets
				// A, B, A give A a count of 2 and B a count of 1.
				Album album = albumHashMap.get(bucketId);
				if (album == null) {
					album = new Album();
					albumHashMap.put(bucketId, album);
					album.photoList = new ArrayList<Photo>();
					album.bucketName = bucketName;
				}
				album.count++;

				Photo photo = new Photo();
				photo.setId(_id);
				photo.setImagerUrl(path);

				album.photoList.add(photo);
				photos.add(photo);

				// Logs every row, so on a large library this runs once per image.
				LogDog.i(_id + ",name" + name + ",path" + path + ",title"
						+ title + ",size" + size + ",bucketName" + bucketName
						+ ",bucketId" + bucketId + ",picasaId" + picasaId);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return albumHashMap;
	}

	/**
	 * Bucket albums come in HashMap order, which is unspecified; the combined album is inserted at
	 * index 0 with count totalNum and every photo.
	 */
	public List<Album> getImagesBucketList() {

		List<Album> tmpList = new ArrayList<Album>();
		Iterator<Map.Entry<String, Album>> itr = albumHashMap.entrySet()
				.iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Album> entry = itr.next();
			tmpList.add(entry.getValue());
		}

		Album album = new Album();
		album.setBucketName("所有图片");
		album.setCount(totalNum);
		album.setPhotoList(photos);
		tmpList.add(0, album);

		return tmpList;
	}

	/**
	 * Each row shows the album's cover, name and count; the list is fixed once set, since this
	 * activity loads only once.
	 */
	private void initAdapter(List<Album> albums) {
		final ListAdapter adapter = new ModelAdapter<Album>(this,R.layout.item_photo_album, albums) {
			@Override
		    protected void bindModelToView(Album model, View view) {
			         // Uses the first photo of each album as its cover. The combined album of a
			         // device without images has none and shows the empty-uri image.
			         ViewQueryEx.getInstance(view).$(R.id.iv_photo).placeholder(R.drawable.pic_load_start).forEmptyUri(R.drawable.pic_load_start).onFail(R.drawable.pic_load_failed).displayRound(model.getPhotoList().isEmpty() ? "" : "file://"+model.getPhotoList().get(0).getImagerUrl(), 0).$(R.id.tv_album_name).text(model.getBucketName()).$(R.id.tv_photo_count).text(""+model.getCount());
		        }
		};
		albumListView.setAdapter(adapter);
	}

	private void initData() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Position 0 is the combined album, so picking it returns every photo.
		Album album = (Album) parent.getAdapter().getItem(position);
		backPickPhotoActivity(album);
	}

	private void backPickPhotoActivity(Album album) {
		Intent intent = new Intent();
		// The whole Album, including its photo list, travels in the result intent.
		intent.putExtra("album", album);
		// PickPhotoActivity checks this code before reading the album.
		setResult(PickPhotoActivity.PHOTOSUCCESS, intent);
		finish();
	}

}
