/*
 * Lists the device's phone contacts whose numbers are 11-digit mobiles, grouped under sticky
 * letter headers, and shows whether each number has joined or been invited. A loader queries the
 * contacts provider in sort-key order, normalizes each number and gives each contact a one-letter
 * bucket (A to Z, or "#"). onLoadFinished hands that list to the inner adapter, whose row binding
 * calls back into the activity's bindModelToView hook. The letter seek bar scrolls to a bucket. A
 * row's status comes from joinedMobileHashMap first, then invitedMobileHashMap, then the
 * application-wide contactsStatus map; findUserByMobile and refreshView fill these maps and then
 * redraw the row.
 */
package com.dramenia.pigeon.activities;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.easemob.util.HanziToPinyin;
import com.easemob.util.HanziToPinyin.Token;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.models.Contact;
import com.dramenia.pigeon.models.Invitation;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.views.PinYinSelectorSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 手机联系人
 */
public class PhoneContactActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Contact>>,
		PinYinSelectorSeekBar.OnTouchChangedListener {

	private StickyListHeadersListView stickyListView;
	private PinYinSelectorSeekBar pinYinSelectorSeekBar;
	/**
	 * The list last delivered by the loader. It is also the list given to the adapter, so
	 * positions found here match the rows on screen.
	 */
	private List<Contact> contacts;

	private ModelLoader<List<Contact>, String> modelLoader;

	/**
	 * Mobile number to the user found by findUserByMobile. The value may be null, and
	 * refreshStatus treats a null value as not joined.
	 */
	protected HashMap<String, User> joinedMobileHashMap = new HashMap<String, User>();
	/**
	 * Only key presence is read; refreshView stores a blank User as the value.
	 */
	protected HashMap<String, User> invitedMobileHashMap = new HashMap<String, User>();

	private Handler handler = new Handler();

	/**
	 * invite stores its target contact and row here before submitting work, because submit takes
	 * no arguments; a later invite call replaces them.
	 */
	protected Contact contact;
	protected View itemView;

	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contact);
		// Must run before initLoader, because loadInBackground reads this field to get the content
		// resolver. The field starts as null at construction.
		context = this;
		initViews();
		initListeners();
		initLoader();
		initActionBar();
	}

	protected void initViews() {
		stickyListView = (StickyListHeadersListView) findViewById(R.id.lv_contact);
		pinYinSelectorSeekBar = (PinYinSelectorSeekBar) findViewById(R.id.py_seekbar);
	}

	protected void initListeners() {
		pinYinSelectorSeekBar.setOnTouchChangedListener(this);
	}

	protected void initLoader() {
		modelLoader = new ModelLoader<List<Contact>, String>(this) {
			@Override
			public List<Contact> loadInBackground() {
				// 用来装载联系人的信息
				List<Contact> contacts = new ArrayList<Contact>();

				// 创建内容解析者
				ContentResolver resolver = PhoneContactActivity.this.context.getContentResolver();
				// Sorting by sort_key keeps contacts with the same initial next to each other,
				// which the sticky headers and onTouchChanged depend on.
				Cursor cursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null,
						"sort_key COLLATE LOCALIZED asc");
				if (null != cursor) {
					while (cursor.moveToNext()) {
						String num = cursor.getString(Contact_NUMBER);// 得到手机号码
						if (TextUtils.isEmpty(num)) {
							continue;
						}
						// Every "+86", space and dash is removed, so "+86 138-0013-8000" becomes
						// "13800138000". Only numbers that are then 11 characters long and pass
						// Constants.isMobile are kept; all others are skipped.
						num = num.replace("+86", "").replace(" ", "").replace("-", "");
						if (num.length() == 11 && Constants.isMobile(num)) {
							String name = cursor.getString(Contact_DISPLAY_NAME);
							// Column 5 is SORT_KEY_PRIMARY in PHONES_PROJECTION; the index
							// constants must follow that array's order.
							String sort_key = cursor.getString(Contact_SORT_KEY);
							Contact contact = new Contact();
							contact.setName(name == null ? num : name);
							contact.setMobile(num);
							// 小写转换成大写
							String pinyin = sort_key.substring(0, 1).toUpperCase();
							// 正则表达式，判断首字母是否是英文字母
							if (pinyin.matches("[A-Z]")) {
								// 是的话就填充
								contact.setPinyin(pinyin.toUpperCase());
							} else {
								// If the sort key does not start with A to Z, its first character
								// is converted through HanziToPinyin. An empty conversion result
								// (no Chinese collation on the device) gives "#".
								pinyin = (getHanZiToPinYin(sort_key) + "#").substring(0, 1).toUpperCase();// 获取每个汉字拼音的首字母并转换成大写
								if (pinyin.matches("[A-Z]")) {// 判断首字符是否为大写字母
									contact.setPinyin(getHanZiToPinYin(sort_key).substring(0, 1).toUpperCase());
								} else {
									// Sort keys starting with a digit or symbol end up here. For
									// "1abc", the converter keeps "1", which is not a letter, so
									// the bucket is "#".
									contact.setPinyin("#");
								}
							}
							contacts.add(contact);
						}
					}
					cursor.close();
					return contacts;
				}
				// A null cursor yields null, which onLoadFinished handles in the same way as an
				// empty list.
				return null;
			}
		};
		// onCreateLoader returns the prebuilt modelLoader, so the loader has to be assigned before
		// this call.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * @param input_Hanzi
	 * @return 方法作用：获取汉字首字母转换为拼音
	 */
	private String getHanZiToPinYin(String input_Hanzi) {
		// Joins the converter's tokens into one string. A null or empty token list gives "", which
		// callers turn into "#".
		ArrayList<Token> input = HanziToPinyin.getInstance().get(input_Hanzi);
		StringBuilder sb;
		if (input != null && input.size() > 0) {
			sb = new StringBuilder();
			for (Token token : input) {
				// PINYIN tokens carry converted pinyin in target. All other tokens keep their
				// source text unchanged.
				if (token.type == Token.PINYIN) {// 汉字转出的拼音
					sb.append(token.target);
				} else {
					sb.append(token.source);
				}
			}
		} else {
			return "";
		}
		// The result is lowercased; callers take the first character and uppercase it.
		return sb.toString().toLowerCase();//拼音转换成小写字母
	}

	@Override
	public void onTouchChanged(String letter) {
		// Jumps to the first contact whose bucket equals the touched letter. This relies on
		// contacts being in sort_key order, so each bucket is contiguous. If the letter has no
		// contacts, nothing moves. contacts is the list shown, null until the loader delivers it.
		for (int i = 0; contacts != null && i < contacts.size(); i++) {
			// The letter from the seek bar has to use the same form as the buckets, "A" to "Z" or
			// "#", for a match.
			if (contacts.get(i).getPinyin().equals(letter)) {
				stickyListView.setSelection(i);
				break;
			}
		}
	}

	protected void initActionBar() {
		// The left button goes to the main tab screen; the right button returns to the caller with
		// result code 1.
		customizeActionBar().setLeftButtonClickListener(v -> backClassContactsActivity())
				.setRightButtonClickListener(v -> backToInviteActivity())
				.setRightButtonText("手机号").show();
	}

	//手机号返回邀请界面
	protected void backToInviteActivity() {
		Intent intent = new Intent();
		// Result code 1 with an empty intent; any meaning beyond that is up to the calling
		// activity.
		setResult(1, intent);
		finish();
	}

	/**
	 * 返回班级
	 */
	private void backClassContactsActivity() {
		// An implicit intent, matched by action string plus the package name as category.
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of the target
		// in the task.
		Intent intent = new Intent("com.dramenia.pigeon.MainTabActivity");
		intent.addCategory(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing the back key opens the main tab screen, and the event is still passed on to
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backClassContactsActivity();
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void findUserByMobile(final String mobile, final View view) {
		new AsyncTask<Void, Void, User>() {
			@Override
			protected User doInBackground(Void... voids) {
				try {
					User user = UserService.getInstance().findUserByMobile(mobile);
					// The result is stored even when it is null; refreshStatus then treats that
					// number as not joined.
					joinedMobileHashMap.put(mobile, user);
					view.setTag(mobile);
					return user;
				} catch (final Exception e) {
					// Errors are reported on the UI thread and null is returned, so onPostExecute
					// still redraws the row, with no entry in joinedMobileHashMap.
					runOnUiThread(() -> catchException(e));
					return null;
				}
			}

			@Override
			protected void onPostExecute(User user) {
				super.onPostExecute(user);
				// Posted through the inherited mHandler instead of being called directly.
				PhoneContactActivity.this.mHandler.post(() -> refreshStatus(mobile, view));
			}
		}.execute();
	}


	@Override
	public void submitInBackground() throws Exception {

	}

	protected void invite(Contact contact, View view) {
		this.itemView = view;
		this.contact = contact;
		getServiceWorkerManager().submit();
	}

	protected void refreshView(Invitation invitationResponse, Contact contact, View itemView) {
		// A response whose invitee mobile equals the contact's mobile counts as success. Anything
		// else only shows a failure toast.
		if (invitationResponse.getInviteeMobile().equals(contact.getMobile())) {
			handler.post(() -> showMessageToast("邀请成功！"));
			User user = new User();
			invitedMobileHashMap.put(invitationResponse.getInviteeMobile(), user);
			// Also recorded application-wide, so contactsRefreshStatus shows "invited" for this
			// number even where the local maps are empty.
			PigeonApplication.contactsStatus.put(invitationResponse.getInviteeMobile(), true);
			refreshStatus(invitationResponse.getInviteeMobile(), itemView);
		} else {
			handler.post(() -> showMessageToast("邀请失败！"));
		}
	}


	@Override
	public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
		return modelLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
		// Stored before the empty check, so onTouchChanged sees null or an empty list and does
		// nothing.
		contacts = data;
		if (data == null || data.isEmpty()) {
			// The dialog only dismisses itself; any adapter already set is left in place.
			showMessageDialog(getResources().getString(R.string.not_contacts_data_tip), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			bindModelAdapter adapter = new bindModelAdapter(this, R.layout.activity_phone_contact_list,
					data);
			stickyListView.setAdapter(adapter);
		}

	}

	@Override
	public void onLoaderReset(Loader<List<Contact>> loader) {
	}

	protected void refreshStatus(String mobile, View view) {
		TextView invite_textView = (TextView) view.findViewById(R.id.tv_invite);
		TextView invite_button_textView = (TextView) view.findViewById(R.id.tv_invite_button);
		// Precedence is joined, then invited, then contactsStatus. A number with a non-null user
		// here shows "joined" even if it is also in invitedMobileHashMap.
		if (joinedMobileHashMap.containsKey(mobile) && joinedMobileHashMap.get(mobile) != null) {
			invite_button_textView.setVisibility(View.GONE);
			invite_textView.setVisibility(View.VISIBLE);
			invite_textView.setText(getResources().getString(R.string.joined));
		} else {
			if (invitedMobileHashMap.containsKey(mobile)) {
				invite_button_textView.setVisibility(View.GONE);
				invite_textView.setVisibility(View.VISIBLE);
				invite_textView.setText(getResources().getString(R.string.invited));
			} else {
				contactsRefreshStatus(mobile, view);
			}
		}
	}

	/**
	 * Only a true entry for this number in contactsStatus hides the invite button. A null or empty
	 * map, a missing key or a false value shows the button.
	 */
	private void contactsRefreshStatus(String mobile, View view) {
		TextView invite_textView = (TextView) view.findViewById(R.id.tv_invite);
		TextView invite_button_textView = (TextView) view.findViewById(R.id.tv_invite_button);
		if (PigeonApplication.contactsStatus == null || PigeonApplication.contactsStatus.isEmpty()) {
			invite_button_textView.setVisibility(View.VISIBLE);
			invite_textView.setVisibility(View.GONE);
			invite_textView.setText(getResources().getString(R.string.invited));
		} else {
			if (PigeonApplication.contactsStatus.containsKey(mobile) && PigeonApplication.contactsStatus.get(mobile)) {
				invite_button_textView.setVisibility(View.GONE);
				invite_textView.setVisibility(View.VISIBLE);
				invite_textView.setText(getResources().getString(R.string.invited));
			} else {
				invite_button_textView.setVisibility(View.VISIBLE);
				invite_textView.setVisibility(View.GONE);
				invite_textView.setText(getResources().getString(R.string.invited));
			}
		}
	}

	/**
	 * Every row bound by bindModelAdapter ends up in this method, which does nothing in this
	 * class.
	 */
	protected void bindModelToView(bindModelAdapter bindModelAdapter, Contact item, View convertView) {

	}


	/**
	 * Rows with the same first bucket character share a header id, so each bucket gets one sticky
	 * header.
	 */
	public class bindModelAdapter extends ModelAdapter<Contact> implements StickyListHeadersAdapter {

		public bindModelAdapter(Context context, int resource, List<Contact> models) {
			super(context, resource, models);
		}

		@Override
		protected void bindModelToView(Contact item, View convertView) {
			PhoneContactActivity.this.bindModelToView(this, item, convertView);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// A new header view is inflated on every call; the passed convertView is not reused.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_phone_contact_list_header, null);
			TextView header_view = $(convertView).textView(R.id.tv_header);
			header_view.setText("" + getItem(position).getPinyin().charAt(0));
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// The char widens to a long, so 'A' gives 65 and '#' gives 35.
			return getItem(position).getPinyin().charAt(0);
		}
	}

	/**
	 * The array's order fixes the column indices below: 2 is DISPLAY_NAME, 3 is NUMBER and 5 is
	 * SORT_KEY_PRIMARY.
	 */
	private static final String[] PHONES_PROJECTION = new String[]{Phone.CONTACT_ID,
			Photo.PHOTO_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_ALTERNATIVE, Phone.SORT_KEY_PRIMARY};

	/**
	 * These indices must stay in step with PHONES_PROJECTION, or the wrong columns are read.
	 */
	private static final int Contact_DISPLAY_NAME = 2;
	private static final int Contact_NUMBER = 3;
	private static final int Contact_SORT_KEY = 5;

	private Context context = null;
}
