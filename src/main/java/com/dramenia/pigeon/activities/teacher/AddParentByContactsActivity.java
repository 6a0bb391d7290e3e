/*
 * Lists the phone's contacts whose numbers reduce to 11 digits that Constants.isMobile accepts,
 * grouped under an initial letter in a sticky-header list, and lets the user add one as a parent
 * to the class. onCreate reads the class, teachers and parents from the intent and marks their
 * mobiles as added, then a loader queries the contacts off the UI thread and onLoadFinished builds
 * the adapter. The letter seek bar scrolls to the first contact under the touched letter. Tapping
 * invite stores the contact and row, and submitInBackground sends a kid with that one parent to
 * ClassService.joinClass. On success refreshView records the mobile in mobileStatus and
 * PigeonApplication.contactsStatus and updates the row's buttons.
 */
package com.dramenia.pigeon.activities.teacher;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.easemob.util.HanziToPinyin;
import com.easemob.util.HanziToPinyin.Token;
import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.config.Constants;
import com.dramenia.pigeon.models.ApplicationException;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Contact;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.views.PinYinSelectorSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddParentByContactsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Contact>>,PinYinSelectorSeekBar.OnTouchChangedListener{
	private StickyListHeadersListView stickyHeadersList; 
	private PinYinSelectorSeekBar pinYinSelectorSeekBar;
    protected ArrayList<HashMap<String, Object>> users;
    protected Clazz clazz;
    protected ArrayList<Teacher> teachers;
    protected ArrayList<Parent> parents;
    /**
     * Mobiles already in the class, from teachers and parents, plus ones added here; true hides
     * the row's invite button.
     */
    protected Map<String, Boolean> mobileStatus = new HashMap<String, Boolean>();
    /**
     * One Kid is reused for every invite, and each submit replaces its parents list.
     */
    protected Kid kid = new Kid();
    /**
     * invite sets this and itemView before submitting, and submitInBackground and refreshView read
     * them afterwards.
     */
    protected Contact contact;
    protected View itemView;
    protected Handler handler = new Handler();
	private ModelLoader<List<Contact>, String> modelLoader;
	private String mobile;
	private Context context = null;
	/**
	 * The list the adapter shows, which onTouchChanged searches by index; it stays empty until the
	 * first load finishes, so earlier touches select nothing.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * The column order here fixes the indexes below: 2 is the name, 3 the number and 4 the sort
	 * key.
	 */
	private static final String[] PHONES_PROJECTION = new String[] { Phone.CONTACT_ID, Phone.PHOTO_ID,
		Phone.DISPLAY_NAME, Phone.NUMBER , Phone.SORT_KEY_PRIMARY }; //联系人ID // 头像ID // 联系人的姓名  // 联系人的电话号码
	private static final int Contact_DISPLAY_NAME = 2;	//联系人名称
	private static final int Contact_NUMBER = 3;	//联系人号码
	private static final int Contact_SORT_KEY = 4;	//sort_key

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_contact);
		context = this;
		initViews();
		initData();
		initListeners();
		initLoader();
		initActionBar();
	}

	protected void initViews() {
		stickyHeadersList = (StickyListHeadersListView) findViewById(R.id.lv_contact);
		pinYinSelectorSeekBar = (PinYinSelectorSeekBar) findViewById(R.id.py_seekbar);
	}

	protected void initListeners() {
		pinYinSelectorSeekBar.setOnTouchChangedListener(this);
	}

	protected void initActionBar() {
		customizeActionBar()
		.setLeftButtonClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						backClassContactsActivity();
					}
				})
		.setTitle("添加家长")
		.setRightButtonText("手机号")
		.setRightButtonClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						backToInviteActivity();
					}
				})
		.show();
	}

	protected void initData() {
		clazz = (Clazz) getIntent().getSerializableExtra("clazz");
		// teachers and parents must both be in the intent, because the loops below iterate them
		// directly and a null list throws.
		teachers = (ArrayList<Teacher>) getIntent().getSerializableExtra("teachers");
		parents = (ArrayList<Parent>) getIntent().getSerializableExtra("parents");
		users = (ArrayList<HashMap<String, Object>>) getIntent().getSerializableExtra("users");
        for (Teacher teacher : teachers) {
        	mobileStatus.put(teacher.getMobile(), true);
		}
        for (Parent parent : parents) {
        	mobileStatus.put(parent.getMobile(), true);
		}
	}

	/**
	 * CLEAR_TOP removes activities stacked above an existing ClassContactsActivity, and the
	 * isFromCreateClassActivity flag is passed on unchanged.
	 */
	protected void backClassContactsActivity() {
		Intent intent = new Intent(AddParentByContactsActivity.this, ClassContactsActivity.class);
		intent.putExtra("clazz", clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isFromCreateClassActivity", getIntent().getBooleanExtra("isFromCreateClassActivity", false));
		startActivity(intent);
	}

	public void backToInviteActivity(){
		// Returns result code 1 with an empty intent to the caller and closes this screen.
		Intent intent=new Intent();setResult(1, intent);finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Super still runs after this, so the default back handling also follows the new
			// activity start.
			backClassContactsActivity();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void initLoader() {
		modelLoader = new ModelLoader<List<Contact>, String>(this) {
			@Override
			public List<Contact> loadInBackground() {
				// The list is rebuilt on every load, and the field is set to it in onLoadFinished,
				// so onTouchChanged searches the list shown.
				List<Contact> contacts = new ArrayList<Contact>();
				ContentResolver mContentResolver = context.getContentResolver();
				//得到联系人的数据
				Cursor phoneCursor=mContentResolver.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,//得到uri
						PHONES_PROJECTION,//包含人名即号码内容
						null,//条件
						null,//条件值
						"sort_key COLLATE LOCALIZED asc");//进行自然排序
				if (phoneCursor!=null) {
					while (phoneCursor.moveToNext()) {
						String phone=phoneCursor.getString(Contact_NUMBER);
						if (!TextUtils.isEmpty(phone)) {
							// The replacements remove every occurrence, so "+86 138-0013-8000"
							// becomes "13800138000", which passes the length check.
							phone=phone.replace("+86", "").replace(" ", "").replace("-", "");
							if (phone.length()==11) {
								if (Constants.isMobile(phone)) {
									String name=phoneCursor.getString(Contact_DISPLAY_NAME);
									String sort_key = phoneCursor.getString(Contact_SORT_KEY);
									Contact contact = new Contact();
									// A contact with no display name is listed under its number.
									contact.setName(null == name ? phone : name);
									contact.setMobile(phone);
									// The letter comes from the sort key; a sort key starting with
									// "z" gives "Z" directly, and any other start is converted to
									// pinyin first. This assumes the sort key is non-empty.
									String firstSortKey = sort_key.substring(0, 1).toUpperCase();
									if (firstSortKey.matches("[A-Z]")) {
										contact.setPinyin(firstSortKey.toUpperCase());
									} else {
										// The appended "#" keeps substring(0, 1) valid when the
										// conversion returns "". For example, a pinyin result
										// "zhang" gives "Z", while a digit or symbol start files
										// the contact under "#".
										if ((getHanZiToPinYin(sort_key) + "#").substring(0, 1).toUpperCase().matches("[A-Z]")) {
											contact.setPinyin(getHanZiToPinYin(sort_key).substring(0, 1).toUpperCase());
										} else {
											contact.setPinyin("#");
										}
									}
									contacts.add(contact);
								}
							}
						}
					}
					phoneCursor.close();
					return contacts;
				} else {
					return null;
				}
			}
		};
		// Loader id 0, and onCreateLoader hands back the modelLoader built above.
		this.getLoaderManager().initLoader(0, null, this);
	}

	private String getHanZiToPinYin(String input_Hanzi) {
		// Each token adds its pinyin when it has one, or else its source text as is. A null or
		// empty token list gives "".
		ArrayList<Token> input = HanziToPinyin.getInstance().get(input_Hanzi);
		StringBuilder output = new StringBuilder();
		if ((input != null) && (input.size() > 0)) {
			for (Token token : input) {
				if (token.type == Token.PINYIN) {
					output.append(token.target);
				} else {
					output.append(token.source);
				}
			}
		}
		return output.toString().toLowerCase();
	}

	@Override
	public void onTouchChanged(String pinYinWord) {	
		// This is a linear scan that selects the first contact with the letter. A letter with no
		// contacts leaves the list where it is.
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getPinyin().equals(pinYinWord)) {    
				stickyHeadersList.setSelection(i); 
				break;
			}
		}
	}

	protected void invite(final Contact contact, View view){
		this.contact = contact;
		itemView = view;
		// The worker runs submitInBackground, which uses the contact and itemView just stored.
		getServiceWorkerManager().submit();
	}

	@Override
	public void submitInBackground() throws Exception {
		final Parent parent = new Parent();
		parent.setMobile(contact.getMobile());
		ArrayList<Parent> parents = new ArrayList<Parent>();
		parents.add(parent);
		// The single parent carries only the mobile, and it replaces any parent left from an
		// earlier invite.
		kid.setParents(parents);
		try {
			ClassService classService = new ClassService();
			final Kid resultKid = classService.joinClass(clazz, kid);
			if (null == resultKid) {
				// The toast and the row refresh go through runOnUiThread and handlers so they
				// reach the UI thread from this background work.
				runOnUiThread(new Runnable() {
					public void run() {
						showMessageToast("添加失败");
					}
				});
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						refreshView(resultKid, contact, itemView);
					}
				});
			}
		} catch (final Exception e) {
			// An ApplicationException shows its message; other failures show the network message.
			if (e instanceof ApplicationException) {
				runOnUiThread(new Runnable() {
					public void run() {
						ApplicationException applicationException = (ApplicationException)e;
						showMessageToast(applicationException.getError().getMessage());
					}
				});
			} else {
				catchException(e);
			}
		}
	}

	/**
	 * Success means the first returned parent's mobile equals the invited one. The shared map is
	 * also updated so rows bound again later keep the added state, and the row status is redrawn
	 * from the returned mobile in both cases.
	 */
	protected void refreshView(final Kid kid, final Contact contact, View view){
		if (kid.getParents().get(0).getMobile().equals(contact.getMobile())) {
			handler.post(new Runnable() {
				public void run() {
					showMessageToast("添加成功");
				}
			});
			mobileStatus.put(kid.getParents().get(0).getMobile(), true);
			PigeonApplication.contactsStatus.put(kid.getParents().get(0).getMobile(), true);
		} else {
			handler.post(new Runnable() {
				public void run() {
					showMessageToast("添加失败");
				}
			});
		}
		refreshStatus(kid.getParents().get(0).getMobile(), view);
	}

	@Override
	public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
		return modelLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> contacts) {
		// With no usable contacts the user gets a dismiss-only dialog and the list stays without
		// an adapter.
		if (contacts.isEmpty()) {
			showMessageDialog(getResources().getString(R.string.not_contacts_data_tip), new DialogInterface.OnClickListener() {
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					dialog.dismiss();
				}  
			});
		} else {
			this.contacts = getListDataReorder(contacts);
			// The adapter wraps this.contacts itself, so list positions match the indexes
			// onTouchChanged searches.
			bindModelAdapter adapter = new bindModelAdapter(this, R.layout.activity_phone_contact_list, this.contacts);  
			stickyHeadersList.setAdapter(adapter);
		}
	}

	private List<Contact> getListDataReorder(List<Contact> contacts) {
		// The localized sort can put a "#" contact first, so that first element is moved to the
		// end. Only the first element is checked.
		if ("#".equals(contacts.get(0).getPinyin())) {
			Contact temp = contacts.get(0);
			contacts.remove(temp);
			contacts.add(temp);
		}
		return contacts;
	}

	public class bindModelAdapter extends ModelAdapter<Contact> implements StickyListHeadersAdapter {
		public bindModelAdapter(Context context, int modelLayout,List<Contact> modelList) {
			super(context, modelLayout, modelList);
		}

		@Override
		protected void bindModelToView(final Contact contact, final View view) {
			$(view).textView(R.id.tv_name).setText(contact.getName());
			$(view).textView(R.id.tv_phone_number).setText(contact.getMobile());
			refreshStatus(contact.getMobile(), view);
			$(view).textView(R.id.tv_invite_button).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					invite(contact, view);
				}
			});
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// A new header view is inflated on every call, showing the first character of the
			// contact's letter.
			final View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_phone_contact_list_header, null);
			$(headerView).textView(R.id.tv_header).setText(""+getItem(position).getPinyin().charAt(0));
			return headerView;
		}

		@Override
		public long getHeaderId(int position) {
			// The id is the letter's char code, so 'A' gives 65, and adjacent rows with the same
			// letter share one header.
			return getItem(position).getPinyin().charAt(0);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Contact>> loader) {
	}

	protected void refreshStatus(String phone, View view) {
		// A mobile that is known and true shows the added label. Anything else falls back to the
		// app-wide map.
		if (mobileStatus.containsKey(phone) && mobileStatus.get(phone)) {
			view.findViewById(R.id.tv_invite_button).setVisibility(View.GONE);
			view.findViewById(R.id.tv_invite).setVisibility(View.VISIBLE);
		} else {
			contactsRefreshStatus(phone, view);
		}
	}

	private void contactsRefreshStatus(String phone, View view) {
		// A null or empty app-wide map means nothing was added through it, so the invite button
		// shows.
		if (null == PigeonApplication.contactsStatus || PigeonApplication.contactsStatus.isEmpty()) {
			view.findViewById(R.id.tv_invite_button).setVisibility(View.VISIBLE);
			view.findViewById(R.id.tv_invite).setVisibility(View.GONE);
		} else {
			if (PigeonApplication.contactsStatus.containsKey(phone) && PigeonApplication.contactsStatus.get(phone)) {
				view.findViewById(R.id.tv_invite_button).setVisibility(View.GONE);
				view.findViewById(R.id.tv_invite).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.tv_invite_button).setVisibility(View.VISIBLE);
				view.findViewById(R.id.tv_invite).setVisibility(View.GONE);
			}
		}
	}
}
