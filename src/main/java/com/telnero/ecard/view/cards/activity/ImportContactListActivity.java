/*
 * Lets the user pick phone contacts and turns the selected ones into saved cards, skipping
 * contacts that match existing cards or each other. LoadContactsTask reads the contacts once
 * READ_CONTACTS is granted, either at once or through the 103 permission result, and hands them to
 * ImportContactAdapter. The adapter's selection callbacks keep the contacts field and the OK and
 * select-all labels in step, and each toggle starts a SingleImportTask that marks whether that
 * contact is new. The OK button runs BatchImportTask, which filters with DuplicateFilter, saves
 * each remaining profile through ContactCardsModel and syncs. It then opens MainTabActivity and
 * finishes this screen two seconds later; the loading dialog's cancel sets flags that the filter
 * and the import loop poll between items.
 */
package com.telnero.ecard.view.cards.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.g.ContactImportManager;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.SideBar;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.cards.ContactCardsModel;
import com.telnero.ecard.model.cards.ContactLoader;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.cards.group.CardProfile;
import com.telnero.ecard.view.cards.adapter.ImportContactAdapter;
import com.telnero.ecard.view.editor.render.CardCodes;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImportContactListActivity extends SwipeBackActivity implements View.OnClickListener, AbsListView.OnScrollListener, SideBar.OnItemClickListener, ImportContactAdapter.SelectionListener {
	/**
	 * Checks whether one contact already exists among the saved cards
	 */
	private static class SingleImportTask extends AsyncTask {
		/**
		 * Held weakly so a pending check does not keep a finished activity in memory;
		 * onPostExecute skips its work once the reference is cleared.
		 */
		private WeakReference<ImportContactListActivity> activityRef;
		private CardProfile card;
		private DuplicateFilter filter = new DuplicateFilter();
		public SingleImportTask(CardProfile c, ImportContactListActivity activity) {
			this.card = c;
			activityRef = new WeakReference<>(activity);
		}
		/**
		 * Wraps the single card in a list and runs filterExisting on it, so the result is true
		 * only when no saved card matches the contact. An exception leaves the result false, which
		 * then reads as a duplicate.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			List<CardProfile> list = new ArrayList<>();
			list.add(card);
			boolean isNotRepeat = false;
			try {
				List<CardProfile> results = filter.filterExisting(list);
				if (results.size() > 0) {
					isNotRepeat = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isNotRepeat;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);

			// The card flags and the list refresh are applied only while the activity is alive and
			// not finishing, because the adapter belongs to that activity.
			ImportContactListActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				card.setDuplicateChecked(true);
				card.setNotDuplicate((boolean)o);
				activity.adapter.notifyDataSetChanged();
			}
		}
	}

	private TextView noDataView;
	private ImportContactAdapter adapter;
	private ListView listView;
	private ContactCardsModel contactCardsModel;
	private SimpleTitleBar titleBar;
    private TextView okText;
    private View okButton;
	private Context context;
	private View tipView;
	private TextView tipChar;
	private SideBar sideBar;
	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private LoadContactsTask loadTask = null;
	/**
	 * Set in onDestroy and read by LoadContactsTask both before loading and before touching views.
	 */
	private boolean destroyed;
	private OraDialog permissionDialog;
    private Dialog loadingDialog;
	/**
	 * Kept so the loading dialog's cancel listener can reach the running import and call
	 * cancelImport.
	 */
	private BatchImportTask importTask;
	
	/**
	 * The selected contacts as last reported by the adapter through onSelectionChanged;
	 * BatchImportTask reads this list as its input.
	 */
	private List<CardProfile> contacts;
	
	/**
	 * Compares contact profiles with saved cards and with each other, field by field; each method
	 * returns early on the first mismatch. The filter keeps a cancel flag that its long loops poll
	 * between items.
	 */
	private static class DuplicateFilter {
	    /**
	     * Atomic because cancel is called from the UI thread while removeDuplicates or
	     * filterExisting read the flag on a worker thread.
	     */
	    private AtomicBoolean canceled = new AtomicBoolean(false);
		/**
		 * Two blank values count as equal, a blank and a non-blank value never do, and two
		 * non-blank values must match exactly, case included; for example "Li" and "li" differ.
		 */
		private boolean isSameValue(String value1, String value2) {
			if (StringUtils2.isBlank(value1) && StringUtils2.isBlank(value2)) {
				// both are blank
				return true;
			}
			
			if (StringUtils2.isBlank(value1) && !StringUtils2.isBlank(value2)) {
				return false;
			}
			if (!StringUtils2.isBlank(value1) && StringUtils2.isBlank(value2)) {
				return false;
			}
			
			return value1.equals(value2);
		}
		
		/**
		 * Null lists are treated as empty, and the lists match when each contains every element of
		 * the other. Order and repeat counts are ignored, so ["a", "a", "b"] matches ["b", "a"].
		 */
		private boolean isSameList(List<String> list1, List<String> list2) {
			if (list1 == null) {
				list1 = new ArrayList<String>();
			}
			if (list2 == null) {
				list2 = new ArrayList<String>();
			}
			
			if (!list1.containsAll(list2)) {
				return false;
			}
			if (!list2.containsAll(list1)) {
				return false;
			}
			
			return true;
		}
		
		/**
		 * Like isSameList, but blank entries are dropped and each remaining value is passed
		 * through StringUtils2.stripCountryCode before the mutual containment check. Null lists
		 * count as empty.
		 */
		private boolean isSameNameList(List<String> list1, List<String> list2) {
			if (list1 == null) {
				list1 = new ArrayList<String>();
			}
			if (list2 == null) {
				list2 = new ArrayList<String>();
			}

            List<String> list1plus = new ArrayList<>();
            for (String item : list1) {
                if (!StringUtils2.isBlank(item)) {
                    list1plus.add(StringUtils2.stripCountryCode(BaseApplication.getAppContext(), item));
                }
            }
            List<String> list2plus = new ArrayList<>();
            for (String item : list2) {
                if (!StringUtils2.isBlank(item)) {
                    list2plus.add(StringUtils2.stripCountryCode(BaseApplication.getAppContext(), item));
                }
            }

			if (!list1plus.containsAll(list2plus)) {
				return false;
			}
			if (!list2plus.containsAll(list1plus)) {
				return false;
			}
			
			return true;
		}

		/**
		 * A contact matches a saved card only if every compared field agrees: name, then phone
		 * numbers, then the other contact fields, then the pooled company values. The first
		 * mismatch returns false.
		 */
		private boolean isDuplicate(CardProfile profile, CardInfo info) {
			if (!isSameValue(info.getName(), profile.getName())) {
				return false;
			}

			// Whitespace is removed from both sides before comparing, since the pattern "\\s*"
			// strips every space, so "138 0013 8000" and "13800138000" compare equal.
			// normalizeValues returns null for an empty list, which isSameNameList treats as
			// empty.
			List<String> info_phones = normalizeValues(info.getMobiles());
			List<String> profile_phones = new ArrayList<String>();
            for (int index = 0; index < profile.getPhones().size(); index++) {
                if (profile.getPhones().get(index) != null) {
                    profile_phones.add(profile.getPhones().get(index).replaceAll("\\s*", ""));
                }
            }

			if (!isSameNameList(info_phones, profile_phones)) {
				return false;
			}

			List<String> info_emails = info.getAllWebsites();
            List<String> profile_emails = new ArrayList<>();
            for (int index = 0; index < profile.getEmails().size(); index++) {
                if (profile.getEmails().get(index) != null) {
                    profile_emails.add(profile.getEmails().get(index).replaceAll("\\s*", ""));
                }
            }

			if (!isSameList(info_emails, profile_emails)) {
				return false;
			}

			// Values from every company on the card are pooled together before comparison, so
			// which company a value came from does not matter. The card's lists are read by meaning
			// (CardInfo files items by input type, see CardInfo.findFirstEmail).
			List<String> comps = new ArrayList<String>();
			List<String> depts = new ArrayList<String>();
			List<String> postions = new ArrayList<String>();
			List<String> phones = new ArrayList<String>();
			List<String> mobiles = new ArrayList<String>();
			List<String> faxes = new ArrayList<String>();
			List<String> emails = new ArrayList<String>();
			List<String> websites = new ArrayList<String>();
			
			// When the saved card has no companies, the outcome rests entirely on
			// profile.isEmptyProfile(false) and the company comparisons are skipped.
			if (info.getCompanies() != null && info.getCompanies().size() > 0) {
				for (Company c : info.getCompanies()) {
					List<String> temp;
					
					temp = extractValues(c.getCompanyNames());
					if (temp != null) {
						comps.addAll(temp);
						temp.clear();
					}
					
					temp = extractValues(c.getFaxes());
					if (temp != null) {
						depts.addAll(temp);
						temp.clear();
					}
					
					temp = extractValues(c.getPositions());
					if (temp != null) {
						postions.addAll(temp);
						temp.clear();
					}
					
					temp = extractValues(c.getDepartments());
					if (temp != null) {
						phones.addAll(temp);
						temp.clear();
					}
					
					temp = extractValues(c.getMobiles());
					if (temp != null) {
						mobiles.addAll(temp);
						temp.clear();
					}
					
					temp = extractValues(c.getAddresses());
					if (temp != null) {
						faxes.addAll(temp);
						temp.clear();
					}
					
					temp = extractValues(c.getWebsites());
					if (temp != null) {
						emails.addAll(temp);
						temp.clear();
					}
					
					temp = extractValues(c.getJobs());
					if (temp != null) {
						websites.addAll(temp);
						temp.clear();
					}
				}
				
				// Company names go through isSameNameList, so blank names are dropped before the
				// comparison.
				if (!isSameNameList(profile.getCompanyNames(), comps)) {
					return false;
				}
				if (!isSameList(profile.getDepartments(), depts)) {
					return false;
				}
				if (!isSameList(profile.getPositions(), postions)) {
					return false;
				}
				if (!isSameList(profile.getOfficePhones(), phones)) {
					return false;
				}
				if (!isSameList(profile.getFaxes(), faxes)) {
					return false;
				}
				if (!isSameList(profile.getWebsites(), websites)) {
					return false;
				}
				if (!isSameList(emails, profile.getWorkEmails())) {
					return false;
				}
			} else {
				return profile.isEmptyProfile(false);
			}
			
			return true;
		}
		
		/**
		 * Returns null rather than an empty list when the input is null or empty. It skips null
		 * items and null values, and removes all whitespace from the rest.
		 */
		private List<String> normalizeValues(List<CardItem> list) {
			List<String> results = null;
			if (list != null && list.size() > 0) {
				results = new ArrayList<>();
				for (CardItem item : list) {
                    if (item != null && item.getValue() != null) {
                        results.add(item.getValue().replaceAll("\\s*", ""));
                    }
				}
			}
			return results;
		}
		
		/**
		 * Returns null for a null or empty list, otherwise the raw item values in order, with no
		 * trimming and no null filtering.
		 */
		private List<String> extractValues(List<CardItem> list) {
			List<String> results = null;
			
			if (list != null && list.size() > 0) {
				results = new ArrayList<String>();
				for (CardItem item : list) {
					results.add(item.getValue());
				}
			}
			
			return results;
		}
		
		/**
		 * Removes profiles that match another profile in the same list and returns the survivors
		 * in their original order. It throws an Exception when cancelled, which callers catch.
		 */
		public List<CardProfile> removeDuplicates(List<CardProfile> list) throws Exception {
			List<CardProfile> results = new ArrayList<CardProfile>();
			
			if (list != null && list.size() > 1) {
				List<Integer> duplicateIndices = new ArrayList<Integer>();
				
				int size = list.size();
				
				// Each pair is compared in both directions, so the loop is quadratic in the list
				// size. Indices already marked as duplicates are skipped as the outer profile.
				for (int i = 0; i < size; i++) {
                    if (canceled.get()) {
                        throw new Exception("mCanceled");
                    }

					if (duplicateIndices.contains(i)) {
						continue;
					}
					
					CardProfile profile1 = list.get(i);
					
					for (int j = 0; j < size; j++) {
						if (i == j) {
							continue;
						}
						
						CardProfile profile2 = list.get(j);
						
						boolean flag = true;
						
						if (!isSameValue(profile1.getName(), profile2.getName())) {
							flag = false;
						}
						
						if (!isSameNameList(profile1.getPhones(), profile2.getPhones())) {
							flag = false;
						}
						
						if (!isSameNameList(profile1.getCompanyNames(), profile2.getCompanyNames())) {
							flag = false;
						}
						
						if (!isSameList(profile1.getOfficePhones(), profile2.getOfficePhones())) {
							flag = false;
						}
						
						if (!isSameList(profile1.getDepartments(), profile2.getDepartments())) {
							flag = false;
						}

                        if (!isSameList(profile1.getPositions(), profile2.getPositions())) {
                            flag = false;
                        }

                        if (!isSameList(profile1.getMobiles(), profile2.getMobiles())) {
                            flag = false;
                        }

                        if (!isSameList(profile1.getFaxes(), profile2.getFaxes())) {
                            flag = false;
                        }

                        if (!isSameList(profile1.getWorkEmails(), profile2.getWorkEmails())) {
                            flag = false;
                        }

                        if (!isSameList(profile1.getWebsites(), profile2.getWebsites())) {
                            flag = false;
                        }

						// Of two matching profiles, the one with the higher index is marked, so
						// the earliest copy survives. For [A, B, A'] with A matching A', i=0 and
						// j=2 marks index 2, B stays, and the result is [A, B].
						if (flag) {
							if (i < j) {
								if (!duplicateIndices.contains(j)) {
									duplicateIndices.add(j);
								}
							} else {
								if (!duplicateIndices.contains(i)) {
									duplicateIndices.add(i);
								}
							}
						}
					}
					
					if (!duplicateIndices.contains(i)) {
						results.add(profile1);
					}
				}

                // should at last keep one card profile !!!
                if (results.size() == 0 && list.size() > 1) {
                    results.add(list.get(0));
                }
				
				return results;
			} else {
				// Lists of zero or one profile come back as the same object with no comparison,
				// and a null list comes back as null.
				return list;
			}
		}

        public void cancel() {
            canceled.set(true);
        }

		/**
		 * Keeps only the profiles that match no card in ContactCardsCache, preserving their order.
		 * A null input is treated as empty.
		 */
		public List<CardProfile> filterExisting(List<CardProfile> list) throws Exception {
			List<CardInfo> existingCards = ContactCardsCache.getInstance().getAllCards();
			List<CardProfile> results = new ArrayList<CardProfile>();
            
			if (list == null) {
				list = new ArrayList<CardProfile>();
			}
			
			// With no saved cards there is nothing to match against, so the input list itself is
			// returned unchanged.
			if (existingCards == null || existingCards.size() == 0) {
				return list;
			}
			
			int size1 = existingCards.size();
			int size2 = list.size();
			
			for (int i = 0; i < size2; i++) {
                // The flag is polled once per contact. A cancel stops the work by throwing, so no
                // partial result is returned.
                if (canceled.get()) {
                    throw new Exception("mCanceled");
                }

				CardProfile profile = list.get(i);
				
				boolean flag = false;
				for (int j = 0; j < size1; j++) {
					CardInfo info = existingCards.get(j);
					
					if (isDuplicate(profile, info)) {
						flag = true;
					}
				}
				if (!flag) {
					results.add(profile);
				}
			}
			
			return results;
		}
	}

    /**
     * A non-static inner class, so it reads the activity's contacts and contactCardsModel
     * directly. It runs filtering and saving on the AsyncTask worker thread and does the UI work
     * in its callbacks.
     */
    private class BatchImportTask extends AsyncTask {
        private int currentIndex = 0;
        
        private int successCount = 0;
        private int totalCount = 0;
        /**
         * The id of the last card saved; onPostExecute passes it to MainTabActivity as "card_id".
         * It stays 0 if nothing was saved.
         */
        private long savedCardId;
        /**
         * Set when filtering leaves nothing to import, so onPostExecute skips navigation that the
         * empty branch has already scheduled.
         */
        private boolean nothingToImport;
       List<CardProfile> results;
		private DuplicateFilter duplicateFilter = new DuplicateFilter();
		/**
		 * Polled between cards in doInBackground; cancelImport also cancels the filter so a cancel
		 * lands during either phase.
		 */
		private AtomicBoolean canceled = new AtomicBoolean(false);

        /**
         * Sets the flags only. The loop finishes the card it is on, and the cards saved before the
         * cancel are kept.
         */
        public void cancelImport() {
            canceled.set(true);
			duplicateFilter.cancel();
		}

        /**
         * Builds a CardInfo from the profile, saves it and counts it as a success. The index only
         * picks the card face.
         */
        long importCard(CardProfile card, int index, String managerUid) {
            // Moves the first phone number to the end of the profile's own list before conversion;
            // for example [a, b, c] becomes [b, c, a].
            if (card.getPhones() != null && card.getPhones().size() > 0)  {
                String first = card.getPhones().get(0);
                if (first != null) {
                    card.getPhones().remove(0);
                    card.getPhones().add(first);
                }
            }

            CardInfo info = new CardInfo(ImportContactListActivity.this, card);
            info.setUuid(UUID.randomUUID().toString());
            info.setOwnCard(false);
            // Cycles through front codes 1 to 6 by position: index 0 gives 6, 1 gives 1, 5 gives
            // 5, 6 gives 6 and 7 gives 1.
            info.setFrontCode(CardCodes.getFrontCode((index % 6 == 0) ? 6 : (index % 6)));
            info.setSource("contacts");
            info.setType(1);

            // set uid as manager: the identity card the contact is filed under (source_uuid)
            info.setVideoUrl(managerUid);

            // The avatar is written after saving because its directory depends on the new card id.
            // The card is then updated with the avatar path. addCardQuick draws the card's face as
            // a typed card's and stores it without an upload (syncContacts below uploads).
            long cardId = ImportContactListActivity.this.contactCardsModel.addCardQuick(info);
                        
            if (card.getAvatar() != null) {
                try {
                    // The avatar file lives in the directory of the id just returned, so it can
                    // only be written after addCardQuick. An IOException is logged and the card
                    // stays saved without an avatar.
                    String avatarFile = FileUtils2.getCardDir(cardId) + File.separator + "avatar.jpg";
                    FileUtils.saveBitmap(card.getAvatar(), avatarFile);
                    
                    info.setId(cardId);
                    info.setAvatarPath(avatarFile);
                    info.setAvatarType("head_icon");

                    ImportContactListActivity.this.contactCardsModel.updateCard(info, true, false);
                    Logger.debug("ImportContactListActivity", "save avatar path = " + avatarFile + "; id = " + cardId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Counted even when saving the avatar failed, because the card itself was already
            // stored.
            successCount++;

            publishProgress();
            return cardId;
        }

		@Override
		protected Object doInBackground(Object[] objects) {
			// drop contacts that already exist as cards, then duplicates among themselves
			try {
				results = duplicateFilter.filterExisting(contacts);
				results = duplicateFilter.removeDuplicates(results);
			} catch (Exception e) {
				// A cancel during filtering arrives here as the "mCanceled" exception. It returns
				// with successCount at zero and nothingToImport false, so onPostExecute still
				// navigates.
				e.printStackTrace();
                return null;
			}
			
			// Nothing is left after filtering. The toast reports zero imported if any selected
			// contact is empty, and otherwise that the contacts repeat existing cards.
			if (results == null || results.size() == 0) {
                // check whether any selected contact is empty
                boolean hasEmpty = false;
                for (CardProfile profile : contacts) {
                    if (profile.isEmptyProfile(true)) {
                        hasEmpty = true;
                    }
                }

                if (hasEmpty) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(context, getString(R.string.cardcase_import_contact_success, 0), Toast.LENGTH_SHORT);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(context, getString(R.string.cardcase_import_contact_repeat), Toast.LENGTH_SHORT);
                        }
                    });
                }

                ImportContactListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ImportContactListActivity.this, MainTabActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("card_id", -1);
                        ImportContactListActivity.this.startActivity(intent);
                    }
                });

                // The finish is posted with a delay so MainTabActivity can start first; the
                // Handler runs it on the main looper.
                Handler handler = new Handler(ImportContactListActivity.this.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImportContactListActivity.this.finish();
                    }
                }, 2000);

                // The navigation is already scheduled above, so onPostExecute must not repeat it.
                nothingToImport = true;
                return null;
			}
			
			totalCount = results.size();
			Logger.debug("delete repeat result", "count = " + results.size());

            // The contacts are filed under the user's own card; with no own card, managerUid stays
            // an empty string.
            MyCardModel model = new MyCardModel(ImportContactListActivity.this.context);
            String managerUid = "";
            if (model.getMyCard() != null) {
                managerUid = model.getMyCard().getServerId();
            }

            for (currentIndex = 0; currentIndex < totalCount; currentIndex++) {

                // Checked before each card, so a cancel stops the loop between saves and leaves
                // the cards saved so far.
                if (canceled.get()) {
                    break;
                }

                // import cards
                CardProfile card = results.get(currentIndex);
                savedCardId = importCard(card, currentIndex, managerUid);
            }

			// flush card model
			if (successCount > 0) {
                model.syncContacts();
			}

			return null;
		}

		/**
		 * Each publishProgress from importCard lands here on the UI thread and calls
		 * onImportProgress.
		 */
		@Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);

            onImportProgress();
        }

        /**
         * Runs on the UI thread before doInBackground, so the loading dialog is up before
         * filtering starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoadingDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            dismissLoadingDialog();
            ToastUtils.showToast(context, getString(R.string.cardcase_import_contact_fail), Toast.LENGTH_SHORT);
        }

        /**
         * The dialog is dismissed first in every case. markSent and the success toast need at
         * least one saved card, and the navigation and delayed finish mirror the empty branch but
         * pass savedCardId.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            dismissLoadingDialog();
            if (nothingToImport) {
                return;
            }
            if (successCount > 0) {
				new ContactImportManager().markSent();
                ToastUtils.showToast(context, getString(R.string.cardcase_import_contact_success, successCount), Toast.LENGTH_SHORT);
            }

            Intent intent = new Intent(ImportContactListActivity.this, MainTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("card_id", savedCardId);

            ImportContactListActivity.this.startActivity(intent);

            Handler handler = new Handler(ImportContactListActivity.this.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImportContactListActivity.this.finish();
                }
            }, 2000);
        }
    }

    /**
     * Wires the title bar, OK button, side bar and list, creates the ContactCardsModel used for
     * saving, then starts loading contacts. OK starts disabled until something is selected.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cards_activity_import_contact_list);
		context = this;
		titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitleText(R.string.import_cards_title);
		titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setRightText1(getResources().getString(R.string.contacts_operate_select_all));
        titleBar.setRightText1Color(getResources().getColor(R.color.indicatorview_colorgregorian));

		titleBar.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finishActivity();
			}
		});

        okText = (TextView)findViewById(R.id.ok_text);
        okText.setEnabled(false);

		// process all-select event from menu
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // When the selected count equals the adapter's getUnselectedCount and that
                    // count is positive, a click deselects everything; otherwise it selects
                    // everything. refreshOkButton then updates the labels.
                    if (adapter.getSelectedCards().size() == adapter.getUnselectedCount() && adapter.getUnselectedCount() > 0) {
                        adapter.selectAll(false);
                    } else {
                        adapter.selectAll(true);
                    }
                    refreshOkButton();
                }
                MobclickAgent.onEvent(ImportContactListActivity.this, "IF0107");
            }
        });

        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on each press because an AsyncTask can execute only once;
                // the field is overwritten so the dialog cancels the latest one.
                importTask = new BatchImportTask();
                importTask.execute();
                MobclickAgent.onEvent(ImportContactListActivity.this, "IF0103");
            }
        });
        okButton.setEnabled(false);
        titleBar.setRight1Enable(true);

		noDataView = (TextView) findViewById(R.id.no_data);
		sideBar = (SideBar) findViewById(R.id.side_bar);
		sideBar.setOnItemClickListener(this);
		sideBar.setRank(ContactCardsModel.Rank.NAME);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnScrollListener(this);
		contactCardsModel = new ContactCardsModel(this);

		tipView = findViewById(R.id.tip);
		tipChar = (TextView) findViewById(R.id.tip_char);

		loadContacts();
	}

    /**
     * Loads only when requestContactsPermission reports a grant. Otherwise the 103 result handler
     * starts the load once permission is granted.
     */
    public void loadContacts() {
        Logger.info("ImportContactListActivity", "startinitdata");
        // Loading starts here only when permission is already granted; otherwise
        // onRequestPermissionsResult starts it.
        boolean granted = PermissionUtils.requestContactsPermission(this);
        Logger.info("ImportContactListActivity", "stopinitdata");
        if (granted) {
            loadTask = new LoadContactsTask();
            loadTask.execute();
        }
    }

    /**
     * Reminder dialog, shown when reading contacts is not permitted
     */
    private void showPermissionDialog() {
        // Built once and reused, so repeated calls never stack dialogs; show is skipped while the
        // dialog is already visible.
        if (permissionDialog == null) {
            OraDialog.Builder dialogBuilder = new OraDialog.Builder(this);
            View view = View.inflate(this, R.layout.task_dialog_layout, null);

            ImageView iconView = (ImageView) view.findViewById(R.id.task_dialog_icon);
            TextView messageTextView = (TextView) view.findViewById(R.id.task_dialog_msg);

            iconView.setImageResource(R.drawable.ic_reminder);
            messageTextView.setText(R.string.cardcase_import_contact_permission);

            dialogBuilder.setCustomView(view);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            permissionDialog = dialogBuilder.create(true);
        }

        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Set before cancelling so a load still running sees it and skips touching views that are
		// being torn down.
		destroyed = true;

        dismissLoadingDialog();

		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("IF01");
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Loads only when exactly one result came back and it is a grant; a denial or any
            // other request code does nothing.
            case 103: {
                if (grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // load contacts once the read contacts permission is granted
                    loadTask = new LoadContactsTask();
                    loadTask.execute();
                }
            }
            break;
        }
    }

    @Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onPageStart("IF01");
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {

	}

	/**
	 * Set by onItemSelected so the scroll caused by its own setSelection does not overwrite the
	 * letter it just chose in the side bar. onScroll clears it on its first call.
	 */
	boolean skipNextScroll = false;
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (skipNextScroll) {
			skipNextScroll = false;
			return;
		}
		if (adapter != null && adapter.getCount() > 0) {
			// firstVisibleItem is the first visible position, and its sort letter drives the side
			// bar. An empty letter selects '#'.
			CardProfile profile = (CardProfile) adapter.getItem(firstVisibleItem);
			if (profile != null) {
				String sortLetter = profile.getSortLetter();
				if (!TextUtils.isEmpty(sortLetter)) {
					Logger.debug("ImportContactListActivity", "sortLetter.charAt(0)=" + sortLetter.charAt(0));
					sideBar.setSelectChar(sortLetter.charAt(0));
				} else {
					sideBar.setSelectChar('#');
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Creates the adapter on the first load with this activity as its selection listener; later
	 * loads reuse it and swap in the new list.
	 */
	private void updateAdapter(List<CardProfile> contacts) {
		if (adapter == null) {
			adapter = new ImportContactAdapter(ImportContactListActivity.this, contacts, this);

			listView.setAdapter(adapter);
		} else {
			adapter.setCards(contacts);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Checks permission on the UI thread, reads contacts on the worker thread and fills the list
	 * view back on the UI thread.
	 */
	private class LoadContactsTask extends AsyncTask {
		private List<CardProfile> loadedContacts = new ArrayList<>();

		private boolean hasPermission;

		@Override
		protected void onPreExecute() {
			// Checked again here because this task can also start from the permission callback.
			// Without the permission, the reminder dialog is shown and doInBackground returns
			// early.
			PackageManager pm = getPackageManager();
			int perm = pm.checkPermission(Manifest.permission.READ_CONTACTS, getPackageName());
			hasPermission = perm == PackageManager.PERMISSION_GRANTED;
			if (!hasPermission) {
                showPermissionDialog();
			}
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			if (destroyed || !hasPermission) {
				return null;
			}

			// The callback replaces loadedContacts with the delivered list, or clears it when the
			// list is null; onPostExecute reads the field as it stands when it runs.
			ContactLoader.loadContacts(context, new ContactLoader.LoadCallback() {
				@Override
				public void onLoaded(ArrayList<CardProfile> contacts) {
					loadedContacts.clear();
					if (contacts != null) {
						loadedContacts.addAll(contacts);
					}
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);

			// Skips all view updates once onDestroy has run.
			if (destroyed) {
				return;
			}

			// With contacts present, the no-data text and the permission reminder go away and the
			// side bar starts on the first contact's letter.
			if (loadedContacts != null && loadedContacts.size() != 0) {
                noDataView.setVisibility(View.GONE);
                dismissPermissionDialog();
				String sortLetter = loadedContacts.get(0).getSortLetter();
				if (!TextUtils.isEmpty(sortLetter)) {
					sideBar.setSelectChar(sortLetter.charAt(0));
				} 
			} else {
				// With no contacts, the no-data text shows and the title bar action is disabled
				// with a count of zero. The adapter is still updated with the empty list.
				noDataView.setVisibility(View.VISIBLE);
                if (titleBar != null) {
                    titleBar.setRightText1(getResources().getString(R.string.import_cards_from_contacts_ok_button, 0));
                    titleBar.setRight1Enable(false);
                }
			}
			updateAdapter(loadedContacts);
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivity();
    }

    public void finishActivity() {
        finish();
    }

	@Override
	public void onTouchReleased() {
		tipView.setVisibility(View.GONE);
	}

	/**
	 * Handle user clicking on character in the side axis
	 * 
	 * @param rank
	 * @param percent
	 * @param content
	 */
	@Override
	public void onItemSelected(ContactCardsModel.Rank rank, int percent, String content) {
		tipView.setVisibility(View.VISIBLE);
		// The tip shows the picked letter, except for the side bar entries "0" and "!".
		if (content != null && !content.equals("0") && !content.equals("!")) {
			tipChar.setText(content);
		}
		
		// scroll to item that match
		
		Logger.debug("ImportContactListActivity", "onAxisItemClick - rank : " + rank + ", percent : " + percent 
				+ ", content : " + content);
		if (adapter != null && adapter.getCount() > 0) {
			int selectedPosition = -1;
			
			// Scans the adapter in order for the first row to jump to. Rows with a null profile or
			// an empty sort letter are skipped.
			String search = content.toLowerCase();
			boolean found = false;
			for (int i = 0; i < adapter.getCount(); i++) {
				CardProfile profile = (CardProfile) adapter.getItem(i);
				if (profile != null) {
					String sortLetter = profile.getSortLetter();
					if (!TextUtils.isEmpty(sortLetter)) {
						// "#" needs an exact sort-letter match. Any other letter takes the first
						// row whose initial is not before it, so with rows A, C and F, picking "B"
						// jumps to C.
						if (search.equals("#")) {
							if (sortLetter.equals(search)) {
								selectedPosition = i;
								sideBar.setSelectChar(sortLetter.charAt(0)); // force sidebar to wrap the fixed position
								found = true;
								break;
							}
						} else {
							int result = compareInitial(sortLetter, search);
							if (result >= 0) {
								selectedPosition = i;
								sideBar.setSelectChar(sortLetter.charAt(0)); // force sidebar to wrap the fixed position
								found = true;
								break;
							}
						}
					}
				}
				
				// While nothing has matched, selectedPosition follows the scan, so a letter past
				// every row ends on the last row; for example "Z" with rows A, C and F lands on F.
				if (!found) {
					selectedPosition = i;
				}
			}
			
			if (selectedPosition != -1) {
				// Marks the next onScroll to be skipped so the letter set above stays selected.
				skipNextScroll = true;
				listView.setSelection(selectedPosition);
			}
			
			MobclickAgent.onEvent(this, "IP0105");
		}
	}
	
	/**
	 * Compares the lower-cased first characters only, so the result is negative, zero or positive
	 * as the row's initial comes before, equals or follows the search. Both strings must be
	 * non-empty because substring(0, 1) needs one character.
	 */
	private int compareInitial(String fullName, String search) {
		String first = fullName.toLowerCase().substring(0, 1);
		String second = search.toLowerCase().substring(0, 1);
		
		return first.compareTo(second);
	}

	/**
	 * Handle toggle state of items in the contacts list
	 * 
	 * @param card
	 */
	@Override
	public void onContactToggled(CardProfile card) {
        // check whether the contact already exists among the saved cards
        new SingleImportTask(card, this).executeOnExecutor(BaseApplication.getThreadPool());
	}

	/**
	 * Handle selection changed of the contacts list
	 * 
	 * @param selectedContacts
	 */
    @Override
    public void onSelectionChanged(List<CardProfile> selectedContacts) {
		// Stored for BatchImportTask, which imports exactly this list.
		contacts = selectedContacts;
        if (titleBar != null) {
            refreshOkButton();
        }
    }

    /**
     * Sets one of three states: none selected, where OK is disabled with its plain label; all
     * selected, where the title offers cancel-all; or some selected. Both selected states show the
     * count on OK and enable it.
     */
    private void refreshOkButton() {
        if (adapter.getSelectedCards().size() == 0) {
            okText.setText(R.string.dialog_info_sured);
            titleBar.setRightText1(R.string.contacts_operate_select_all);
            okText.setTextColor(getResources().getColor(R.color.indicatorview_colorgregorian));
            okButton.setEnabled(false);
        } else if (adapter.getSelectedCards().size() == adapter.getUnselectedCount() && adapter.getUnselectedCount() > 0) {
            // Uses the same "all selected" test as the select-all click, so the title text always
            // names the action that click will take.
            okText.setText(getResources().getString(R.string.import_cards_from_contacts_ok_button, adapter.getSelectedCards().size()));
            okButton.setEnabled(true);
            titleBar.setRightText1(R.string.contacts_operate_cancel_all);
            okText.setTextColor(getResources().getColor(R.color.white));
        } else {
            // A partial selection keeps "select all" in the title while OK shows the selected
            // count.
            okText.setText(getResources().getString(R.string.import_cards_from_contacts_ok_button, adapter.getSelectedCards().size()));
            okButton.setEnabled(true);
            titleBar.setRightText1(R.string.contacts_operate_select_all);
            okText.setTextColor(getResources().getColor(R.color.white));
        }
    }
    
    /**
     * Called from onProgressUpdate on the UI thread once per saved card.
     */
    private void onImportProgress() {
    
    }

    /**
     * Builds the dialog only when none exists; dismissLoadingDialog clears the field, so each
     * import gets a fresh dialog.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do cancel import
                    loadingDialog.cancel();
                    // cancel runs the OnCancelListener registered below, which stops the import,
                    // before the dialog is dismissed.
                    loadingDialog.dismiss();
                }
            };

            loadingDialog = LoadingDialogs.showLoading(this, getResources().getString(R.string.cardcase_import_contact_message), cancelListener);
            loadingDialog.setCanceledOnTouchOutside(false);
            // Touching outside the dialog cannot dismiss it, so the cancel button and back are the
            // ways to reach this listener and cancel the import.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (importTask != null) {
                        importTask.cancelImport();
                    }
                }
            });
        }

        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so the next showLoadingDialog builds a new dialog instead of reusing the
            // dismissed one.
            loadingDialog = null;
        }
    }
}
