/*
 * Lets the user build a new workout or edit a stored one as an ordered list of interval steps,
 * then export it to a file and return the resulting filename to the caller. createState loads or
 * creates the WorkoutData held in WorkoutAddState, and every handler works on that shared state:
 * the list adapter renders state.workout.intervals, the add/edit dialog and the delete
 * confirmation change it, and updateSaveButton re-checks it afterwards. Which dialog is open is
 * kept in state flags, so onReady can rebuild an open interval dialog. Back navigation asks to
 * save only when something changed.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityContext;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.adapter.TouchAdapter;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.app.workout.WorkoutStorage;
import com.dev.biorower.database.RecentWorkouts;
import com.dev.biorower.database.WorkoutFavouriteDao;
import com.dev.biorower.dialogs.ConfirmationDialog;
import com.dev.biorower.dialogs2.IntervalAddDialog;
import com.dev.biorower.views.EditTextWCaption;

import java.io.File;

public class ActivityWorkoutAdd extends BatteryWarningActivity
{
	/**
	 * Screen state kept by the base activity; workout is the instance being edited, while
	 * originalWorkout and originalFavourite are the starting snapshot that onBackPressed compares
	 * against before deciding whether to prompt for saving.
	 */
	static public class WorkoutAddState extends BatteryWarningActivity.BatteryWarningState
	{
		/**
		 * Name of the stored workout file being edited, taken from the extra_filename_in intent
		 * extra; empty or null for a new workout, and compared with the exported file's name in
		 * save() to detect a rename.
		 */
		public String filename;
		public WorkoutData workout;
		public WorkoutData originalWorkout;
		public boolean newWorkout;
		public boolean favourite, originalFavourite;

		/**
		 * While true, showIntervalDialog keeps the add/edit dialog open; editedInterval holds the
		 * step being edited or awaiting delete confirmation, and null together with
		 * editingInterval true means a new step is being added.
		 */
		public boolean editingInterval;
		public WorkoutStep editedInterval;
		/**
		 * Interval type from the extra_type extra; the default 102 makes showIntervalDialog fall
		 * back to the last chosen type stored in settings.
		 */
		public int extraType;

		public WorkoutAddState()
		{
			loaded = true;
			newWorkout = true;
			filename = "";
			workout = null;
			favourite = false;
			originalWorkout = null;
			originalFavourite = false;
			editingInterval = false;
			editedInterval = null;
			extraType = 102;
		}
	}

	/**
	 * Typed view of the base activity state, assigned in initState; every handler in this activity
	 * reads it.
	 */
	protected WorkoutAddState state;

	ListView intervalList;
	TouchAdapter adapter;
	CheckBox repeatCheck;
	EditTextWCaption repeatInput;
	/**
	 * The open add/edit interval dialog, or null once it is dismissed; showIntervalDialog
	 * dismisses it through this field when editingInterval is false.
	 */
	IntervalAddDialog intervalTask;

	@Override
	public void setupViews()
	{
		super.setupViews();

		// The header's sign-in slot is reused as the Done button, which calls save().
		LinearLayout lySignIn=(LinearLayout)findViewById(R.id.lySignIn);
		TextView tvSignIn=(TextView)findViewById(R.id.tvSignIn);
		ImageView ivSignIn=(ImageView)findViewById(R.id.ivSignIn);
		View vBgd=findViewById(R.id.vCenterBgd);

		if(lySignIn!=null&&tvSignIn!=null&&ivSignIn!=null&&vBgd!=null)
		{
			lySignIn.setVisibility(View.VISIBLE);
			tvSignIn.setTypeface(typeface);
			ivSignIn.setImageResource(R.drawable.png_ok);
			tvSignIn.setText(R.string.DONE);
			lySignIn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					save();
				}
			});
		}

		// The header menu slot becomes a favourite star that only toggles state.favourite; the
		// choice is written to the database in save().
		LinearLayout lyMenu=(LinearLayout)findViewById(R.id.lyMenu);
		TextView tvMenu=(TextView)findViewById(R.id.tvMenu);
		ImageView ivMenu=(ImageView)findViewById(R.id.ivMenu);

		if(lyMenu!=null&&tvMenu!=null&&ivMenu!=null&&vBgd!=null)
		{
			lyMenu.setVisibility(View.VISIBLE);
			tvMenu.setTypeface(typeface);
			tvMenu.setVisibility(View.GONE);
			updateFavouriteIcon();
			lyMenu.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					state.favourite^=true;
					updateFavouriteIcon();
				}
			});

			// Re-anchors the header so the star sits left of Done instead of at the right edge,
			// and the background view now ends left of the star, leaving room for both buttons.
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)lyMenu.getLayoutParams();
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.LEFT_OF, R.id.lySignIn);
			params=(RelativeLayout.LayoutParams)vBgd.getLayoutParams();
			params.removeRule(RelativeLayout.LEFT_OF);
			params.addRule(RelativeLayout.LEFT_OF, R.id.lyMenu);
		}

		// Done starts disabled when the workout has no intervals.
		updateSaveButton();
	}

	/**
	 * Row adapter over state.workout.intervals; it reads the outer activity's state on every call,
	 * so notifyDataSetChanged after any change to the list is enough to redraw it.
	 */
	public class IntervalListAdapter extends TouchAdapter
	{
		public IntervalListAdapter(){}

		@Override
		public int getCount()
		{
			ActivityWorkoutAdd activity=(ActivityWorkoutAdd)ActivityWorkoutAdd.this.activity;
			int n=activity.state.workout.intervals.size();
			// Never fewer than one row: with zero intervals the count is 1, position 0 is past the
			// end of the list, and getView renders the placeholder from createLoadingView.
			n=n==0?1:n;
			return n;
		}

		@Override
		public Object getItem(int position)
		{
			ActivityWorkoutAdd activity=(ActivityWorkoutAdd)ActivityWorkoutAdd.this.activity;
			if(position<activity.state.workout.intervals.size())
				return activity.state.workout.intervals.get(position);
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			ActivityWorkoutAdd activity=(ActivityWorkoutAdd)ActivityWorkoutAdd.this.activity;
			if(position<activity.state.workout.intervals.size())
				return (long)activity.state.workout.intervals.hashCode();
			return 0;
		}

		/**
		 * Builds the placeholder row shown when the workout has no intervals: disabled, with the
		 * progress spinner hidden and the NoIntervals text, its background alternating by
		 * position.
		 */
		public View createLoadingView(final LayoutInflater li, final int position)
		{
			final View v=li.inflate(R.layout.list_item_recent_session_loading, null);

			final LinearLayout lyItem=(LinearLayout)v.findViewById(R.id.lyItem);
			final TextView tvLabel=(TextView)v.findViewById(R.id.tvLabel);
			final ProgressBar pbProgress=(ProgressBar)v.findViewById(R.id.pbProgress);

			final ActivityContext activity0=(ActivityWorkoutAdd)ActivityWorkoutAdd.this.activity;

			if(lyItem==null||tvLabel==null||pbProgress==null)
				return v;

			// Even positions use the alt_0 selector and odd ones alt_1; for example, position 0
			// gets alt_0.
			int id=position%2==0?R.drawable.selector_listview_alt_0:R.drawable.selector_listview_alt_1;

			lyItem.setBackground(getResources().getDrawable(id));

			Drawable drawable=pbProgress.getIndeterminateDrawable();
			drawable.setColorFilter(getResources().getColor(R.color.br_light),PorterDuff.Mode.SRC_IN);

			tvLabel.setTypeface(activity0.typeface);
			lyItem.setEnabled(false);
			tvLabel.setEnabled(false);
			pbProgress.setVisibility(View.GONE);
			tvLabel.setText(R.string.NoIntervals);

			return v;
		}

		@Override
		public View getView(final int position, final View cv, final ViewGroup viewGroup)
		{
			LayoutInflater inflater=LayoutInflater.from(viewGroup.getContext());
			ActivityWorkoutAdd activity0=(ActivityWorkoutAdd)ActivityWorkoutAdd.this.activity;
			View v;

			if(position<activity0.state.workout.intervals.size())
			{
				v=inflater.inflate(R.layout.list_item_workout_interval, null);
				final WorkoutStep interval=activity0.state.workout.intervals.get(position);

				// The selected row gets br_tgray, and other rows alternate: even positions get
				// br_tgray_tt and odd ones br_tgray_t, so unselected position 3 gets br_tgray_t.
				// selectedPosition comes from TouchAdapter.
				int bgcolor=position==selectedPosition?R.color.br_tgray:(position%2)==0?R.color.br_tgray_tt:R.color.br_tgray_t;
				bgcolor=activity0.getResources().getColor(bgcolor);

				final TextView tvNumber=(TextView)v.findViewById(R.id.tvNumber);
				if(tvNumber!=null)
				{
					tvNumber.setTypeface(activity0.typeface);
					tvNumber.setBackgroundColor(bgcolor);
					// The label is one-based, so position 0 shows "1.".
					tvNumber.setText(String.valueOf(position+1)+".");
				}

				final TextView tvType=(TextView)v.findViewById(R.id.tvType);
				if(tvType!=null)
				{
					tvType.setTypeface(activity0.typeface);
					tvType.setBackgroundColor(bgcolor);
					tvType.setText(WorkoutData.getTypeLabel(activity0,interval.type));
				}

				final TextView tvValue=(TextView)v.findViewById(R.id.tvValue);
				if(tvValue!=null)
				{
					tvValue.setTypeface(activity0.typeface);
					tvValue.setBackgroundColor(bgcolor);
					tvValue.setText(interval.valueText());
				}

				final TextView tvPace=(TextView)v.findViewById(R.id.tvPace);
				if(tvPace!=null)
				{
					tvPace.setTypeface(activity0.typeface);
					tvPace.setBackgroundColor(bgcolor);
					// The pace cell stays blank unless the step has a distance target, and the
					// rest cell below stays blank unless the step has rest.
					tvPace.setText(interval.hasDistanceTarget()?interval.formatTargetValue():"");
				}

				final TextView tvRest=(TextView)v.findViewById(R.id.tvRest);
				if(tvRest!=null)
				{
					tvRest.setTypeface(activity0.typeface);
					tvRest.setBackgroundColor(bgcolor);
					tvRest.setText(interval.hasRest()?interval.formatRest():"");
				}

				RelativeLayout lyActions=(RelativeLayout)v.findViewById(R.id.lyActions);

				if(lyActions!=null)
				{
					lyActions.setBackgroundColor(bgcolor);
					LinearLayout lyEdit=(LinearLayout)v.findViewById(R.id.lyEdit);
					ImageView ivEdit=(ImageView)v.findViewById(R.id.ivEdit);
					if(lyEdit!=null&&ivEdit!=null)
					{
						// The listeners capture this row's WorkoutStep object rather than its
						// position, and deleteInterval removes by object, so the action hits the
						// step shown in this row.
						lyEdit.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								editInterval(interval);
							}
						});
					}
					LinearLayout lyDelete=(LinearLayout)v.findViewById(R.id.lyDelete);
					ImageView ivDelete=(ImageView)v.findViewById(R.id.ivDelete);
					if(lyDelete!=null&&ivDelete!=null)
					{
						lyDelete.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v){
								confirmDeleteInterval(interval);
							}
						});
					}
				}
				// The row is tagged with its step, while the placeholder row is tagged with null.
				v.setTag(interval);
			}
			else
			{
				v=createLoadingView(inflater, position);
				v.setTag(null);
			}

			return v;
		}
	}

	/**
	 * Remembers the step and raises the ConfirmDeleteInterval message; createDialog builds the
	 * confirmation for that id from state.editedInterval, and deleteInterval is called only from
	 * its positive button.
	 */
	public void confirmDeleteInterval(WorkoutStep interval)
	{
		state.editedInterval=interval;
		showMessage(R.string.ConfirmDeleteInterval);
	}

	/**
	 * List.remove(Object) matches by equals; when nothing is removed, the list view and the Done
	 * button are left untouched.
	 */
	public void deleteInterval(WorkoutStep interval)
	{
		if(state.workout.intervals.remove(interval))
		{
			adapter.notifyDataSetChanged();
			updateSaveButton();
		}
	}

	/**
	 * Sets edit mode in state before opening the dialog, so the dialog can later be rebuilt from
	 * state alone.
	 */
	public void editInterval(WorkoutStep interval)
	{
		state.editedInterval=interval;
		state.editingInterval=true;
		showIntervalDialog();
	}

	/**
	 * Builds the dialogs raised through showMessage, keyed by string id; any other id is passed to
	 * the base class.
	 */
	@Override
	public void createDialog(int type)
	{
		switch(type)
		{
			case R.string.ConfirmDeleteInterval:
				// Without a remembered step there is nothing to confirm, so no dialog is built.
				if(state.editedInterval!=null)
				{
					// The ConfirmDeleteInterval string is used as a format pattern and filled with
					// the step's label.
					String msg=String.format(getResources().getString(R.string.ConfirmDeleteInterval), state.editedInterval.toLabel(activity));
					dialog=new ConfirmationDialog(activity, msg){
						@Override
						public void onDismissed(){
							closeDialog();
							state.editedInterval=null;
							refreshViews();
						}
						@Override
						public void onPositiveClick(){
							super.onPositiveClick();
							deleteInterval(state.editedInterval);
						}
					};
				}
				break;
			case R.string.SaveWorkout:
				// The prompt reads SaveWorkout for a new workout and SaveChanges for an existing
				// one; DISCARD closes the screen without saving, so the RESULT_CANCELED set in
				// onCreate stands.
				dialog=new ConfirmationDialog(activity,state.newWorkout?R.string.SaveWorkout:R.string.SaveChanges,R.string.SAVE,R.string.DISCARD){
					@Override
					public void onNegativeClick(){
						super.onNegativeClick();
						finish();
					}
					@Override
					public void onPositiveClick(){
						super.onPositiveClick();
						save();
					}
				};
				break;
			default:
				super.createDialog(type);
				break;
		}
	}

	/**
	 * This is driven by state.editingInterval rather than by arguments, so onReady can
	 * call it again to rebuild the dialog. When editingInterval is false, it closes any open
	 * dialog instead.
	 */
	public void showIntervalDialog()
	{
		if(state.editingInterval)
		{
			int type=state.extraType;
			// type 102: use the last chosen interval type
			if(type==102)
				type=app.service.settings.getInt2("add_interval_type", 1);
			// No remembered step means adding, and the new step is seeded from values stored in
			// settings.
			boolean add=state.editedInterval==null;
			WorkoutStep interval0;
			if(add)
			{
				int defaultValue;
				String valueKey;
				// Type 1 reads a time value with default 300, and any other type reads a distance
				// value with default 500. With empty settings and type 1, the new step is
				// WorkoutStep(1, 300, 1, 90, 120): pace type 1 because add_interval_has_pace
				// defaults to false, pace 90 and rest 120.
				if(type==1)
				{
					defaultValue=300;
					valueKey="add_interval_value_time";
				}
				else
				{
					defaultValue=500;
					valueKey="add_interval_value_distance";
				}
				float value0=app.service.settings.getInt2(valueKey, defaultValue);
				int paceType0=app.service.settings.getBoolean2("add_interval_has_pace", false)?2:1;
				float pace=app.service.settings.getInt2("add_interval_pace", 90);
				int rest=app.service.settings.getInt2("add_interval_rest", 120);
				interval0=new WorkoutStep(type, value0, paceType0, pace, rest);
			}
			else
				interval0=state.editedInterval;
			final boolean finalAdd=add;
			// The dialog gets the original extraType rather than the resolved type, along with the
			// stored add_interval_has_rest preference.
			intervalTask=new IntervalAddDialog(activity,app,add,state.extraType,interval0,app.service.settings.getBoolean2("add_interval_has_rest", false)){
				@Override
				public void onDismissed()
				{
					// Clearing the flag here stops onReady from reopening a dialog the
					// user has closed.
					state.editingInterval=false;
					intervalTask=null;
				}
				@Override
				public void onSignInConfirmed()
				{
					super.onSignInConfirmed();
					// Only new steps are appended; in edit mode nothing is added here and the list
					// is just redrawn.
					if(finalAdd)
						state.workout.intervals.add(intervalTask.interval);
					adapter.notifyDataSetChanged();
					updateSaveButton();
					// indexOf matches by equals, so a newly appended step scrolls the list to its
					// end.
					intervalList.smoothScrollToPosition(state.workout.intervals.indexOf(intervalTask.interval));
				}
			};
		}
		else if(intervalTask!=null)
			intervalTask.dismiss();
	}

	/**
	 * Done is enabled only when the workout has at least one interval; save() checks this again
	 * and shows WorkoutCreateNoIntervalsMsg when there are none.
	 */
	public void updateSaveButton()
	{
		boolean enabled=state.workout.intervals.size()>0;

		LinearLayout lySignIn=(LinearLayout)findViewById(R.id.lySignIn);
		TextView tvSignIn=(TextView)findViewById(R.id.tvSignIn);
		ImageView ivSignIn=(ImageView)findViewById(R.id.ivSignIn);
		if(lySignIn==null||tvSignIn==null||ivSignIn==null)
			return;

		lySignIn.setEnabled(enabled);
		tvSignIn.setEnabled(enabled);
		ivSignIn.setImageResource(enabled?R.drawable.png_ok:R.drawable.png_ok_disabled_light);
	}

	public void updateFavouriteIcon()
	{
		ImageView ivMenu=(ImageView)findViewById(R.id.ivMenu);

		if(ivMenu==null)
			return;

		// A filled star marks a favourite, and an outlined star marks a workout that is not one.
		ivMenu.setImageResource(state.favourite?R.drawable.png_icon_star:R.drawable.png_icon_star_bdr);
	}

	/**
	 * Exports the workout and returns to the caller; if there are no intervals or the export
	 * returns null, it stays open and shows an error message instead.
	 */
	public void save()
	{
		int error=R.string.FailedToSaveWorkout;

		if(state.workout.intervals.size()>0)
		{
			// The repeat field is read into the workout first so the export includes it, and
			// updateType is run on the workout before export.
			readRepeatCount();
			state.workout.updateType();

			// New workouts, or edits with no known filename, get a fresh file from exportWorkout;
			// existing ones are exported under their current name, and the code below handles a
			// returned name that differs from it.
			File file=state.newWorkout||TextUtils.isEmpty(state.filename)?WorkoutStorage.exportWorkout(app, state.workout, true):WorkoutStorage.exportWorkoutNamed(app, state.workout, true, state.filename);

			if(file!=null)
			{
				String filename=file.getName();

				// Favourite records are keyed by filename. A new workout, or one with an unchanged
				// name, gets its record ensured under the new name. An existing workout written
				// under a different name has its old record upserted with the new name. Unmarking
				// an existing workout deletes the record under its old name.
				if(state.favourite)
				{
					if(state.newWorkout||state.filename.equals(filename))
						WorkoutFavouriteDao.ensureWorkoutFavourite(app.service.database, filename, true, System.currentTimeMillis());
					else
						WorkoutFavouriteDao.upsertWorkoutFavourite(app.service.database, state.filename, true, System.currentTimeMillis(), filename);
				}
				else if(!state.newWorkout)
					WorkoutFavouriteDao.deleteWorkoutFavouriteByFilename(app.service.database, state.filename);

				// Recent-workout entries follow a rename from the old filename to the new one.
				if(!state.newWorkout&&!state.filename.equals(filename))
					RecentWorkouts.renameFile(app.service.database, state.filename, filename);

				int rs=RESULT_OK;
				// Results travel on the launching intent: extra_filename_out and extra_favourite
				// are always set, and extra_filename_in only when an existing file was edited.
				Intent intent=getIntent();
				if(!state.newWorkout)
					intent.putExtra("extra_filename_in", state.filename);
				intent.putExtra("extra_filename_out", filename)
						.putExtra("extra_favourite", state.favourite);
				setResult(rs, intent);
				finish();

				return;
			}
		}
		else
		{
			error=R.string.WorkoutCreateNoIntervalsMsg;
		}

		showMessage(error);
	}

	/**
	 * Parses the repeat field into state.workout.repeat, where 0 means endless. An unchecked box
	 * gives 1, and a number below 0 is clamped to 0. Text that is not a number gives 0 if it
	 * matches the fixed symbol or the Infinite or Inf label, ignoring case, and 1 otherwise. For
	 * example, "3" gives 3, "-2" gives 0 and "abc" gives 1.
	 */
	public void readRepeatCount()
	{
		try
		{
			int n;
			if(repeatCheck.isChecked())
			{
				String s=repeatInput.getText().toString().trim();
				try
				{
					n=Integer.parseInt(s);
					n=n<0?0:n;
				}
				catch(Exception e)
				{
					n=s.compareToIgnoreCase("\u00d7")==0?0:
					s.compareToIgnoreCase(getResources().getString(R.string.Infinite))==0?0:
					s.compareToIgnoreCase(getResources().getString(R.string.Inf))==0?0:1;
				}
			}
			else
				n=1;
			state.workout.repeat=n;
			app.service.settings.putInt("add_workout_repeat", state.workout.repeat);
			// Counts above 1 are also kept as the last finite count, which onCreate puts in the
			// field when repeat is 1.
			if(state.workout.repeat>1)
				app.service.settings.putInt("add_workout_repeat_finite", state.workout.repeat);
		}
		catch(Exception e)
		{
		}
	}

	protected void cleanup()
	{
		ServiceApp service=app.service;
	}

	/**
	 * Leaves without asking when nothing would be lost: for a new workout, when it has no
	 * intervals or still equals its starting instance; for an existing one, when both the workout
	 * and the favourite flag are unchanged. In every other case the SaveWorkout prompt is raised.
	 */
	@Override
	public void onBackPressed()
	{
		if(state.newWorkout)
		{
			if(state.workout.intervals.size()<=0||state.workout.equals(state.originalWorkout))
			{
				cleanup();
				super.onBackPressed();
				return;
			}
		}
		else if(state.workout.equals(state.originalWorkout)&&state.favourite==state.originalFavourite)
		{
			cleanup();
			super.onBackPressed();
			return;
		}
		showMessage(R.string.SaveWorkout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workout_add);
		// Cancelled by default, so any exit that does not go through save() reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		setHeaderTitle(state.newWorkout?R.string.ADD_WORKOUT:R.string.EDIT_WORKOUT);

		LinearLayout ly;
		ly=(LinearLayout)findViewById(R.id.iHeader);
		if(ly!=null)
			ly.setVisibility(View.VISIBLE);

		// The column caption row is made 16 pixels shorter than the title header.
		int height=ly.getLayoutParams().height;

		ly=(LinearLayout)findViewById(R.id.lyHeight);
		if(ly!=null)
		{
			ViewGroup.LayoutParams layoutParams=ly.getLayoutParams();
			layoutParams.height=height-16;
		}

		TextView tv;

		// The column captions use the same view ids as the interval rows, so these cells act as
		// the list's header.
		tv=(TextView)findViewById(R.id.tvNumber);
		if(tv!=null)
		{
			tv.setTypeface(typeface);
			tv.setText(R.string.INTERVALS);
			tv.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		}

		tv=(TextView)findViewById(R.id.tvType);
		if(tv!=null)
		{
			tv.setTypeface(typeface);
			tv.setText(R.string.TYPE);
			tv.setGravity(Gravity.CENTER);
		}

		tv=(TextView)findViewById(R.id.tvValue);
		if(tv!=null)
		{
			tv.setTypeface(typeface);
			tv.setText(R.string.VALUE);
			tv.setGravity(Gravity.CENTER);
		}

		tv=(TextView)findViewById(R.id.tvPace);
		if(tv!=null)
		{
			tv.setTypeface(typeface);
			tv.setText(R.string.PACE);
			tv.setGravity(Gravity.CENTER);
		}

		tv=(TextView)findViewById(R.id.tvRest);
		if(tv!=null)
		{
			tv.setTypeface(typeface);
			tv.setText(R.string.REST);
			tv.setGravity(Gravity.CENTER);
		}

		// The caption row has no actions; INVISIBLE rather than GONE keeps the space, so the
		// caption columns line up with the rows.
		RelativeLayout ry=(RelativeLayout)findViewById(R.id.lyActions);
		if(ry!=null)
			ry.setVisibility(View.INVISIBLE);

		intervalList=(ListView)findViewById(R.id.lvIntervals);
		if(intervalList!=null)
		{
			adapter=new IntervalListAdapter();
			intervalList.setAdapter(adapter);
			intervalList.setOnTouchListener(adapter.touchListener);
			intervalList.setOnScrollListener(adapter.scrollListener);
		}

		repeatCheck=(CheckBox)findViewById(R.id.cbRepeat);

		TextView tvRepeat=(TextView)findViewById(R.id.tvRepeat);
		Button buInfinity=(Button)findViewById(R.id.buInfinity);
		LinearLayout lyBuAddInterval=(LinearLayout)findViewById(R.id.lyBuAddInterval);
		TextView tvAddInterval=(TextView)findViewById(R.id.tvAddInterval);

		repeatCheck.setTypeface(typeface);
		tvRepeat.setTypeface(typeface);
		buInfinity.setTypeface(typeface);
		tvAddInterval.setTypeface(typeface);

		tvRepeat.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				repeatCheck.performClick();
			}
		});

		repeatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				repeatInput.setEnabled(isChecked);
				buInfinity.setEnabled(isChecked);
			}
		});

		repeatInput=(EditTextWCaption)findViewById(R.id.etRepeat);
		repeatInput.setTypeface(typeface);
		// When the field loses focus, the typed count is committed, and an endless count is shown
		// as the Infinite label.
		repeatInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				if(!repeatInput.isFocused())
				{
					readRepeatCount();
					if(state.workout.repeat==0)
						repeatInput.setText(R.string.Infinite);
				}
			}
		});

		// The field is prefilled as follows: 0 shows Infinite, 1 shows the last finite count from
		// settings (default 5), and any other count shows itself.
		if(state.workout.repeat==0)
		{
			repeatInput.setText(R.string.Infinite);
		}
		else if(state.workout.repeat==1)
		{
			int n=app.service.settings.getInt2("add_workout_repeat_finite",5);
			repeatInput.setText(String.valueOf(n));
		}
		else
			repeatInput.setText(String.valueOf(state.workout.repeat));

		// Sets endless repeat directly and stores it as the repeat default for new workouts.
		buInfinity.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				state.workout.repeat=0;
				app.service.settings.putInt("add_workout_repeat", state.workout.repeat);
				if(state.workout.repeat==0)
					repeatInput.setText(R.string.Infinite);
			}
		});

		// The box is ticked for any count other than 1, including 0; when it is unticked, the
		// field and the infinity button are disabled.
		boolean repeat=state.workout.repeat!=1;

		repeatCheck.setChecked(repeat);
		if(!repeat)
		{
			repeatInput.setEnabled(false);
			buInfinity.setEnabled(false);
		}

		// Add starts with no remembered step, which showIntervalDialog treats as adding.
		lyBuAddInterval.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				state.editingInterval=true;
				state.editedInterval=null;
				showIntervalDialog();
			}
		});

		updateFavouriteIcon();
	}

	/**
	 * Builds the state from the intent. An empty or missing extra_filename_in means a new workout,
	 * whose repeat default comes from settings. For an existing file, a WorkoutData built from the
	 * found session's workout is edited, while session.workout is kept as originalWorkout. If no
	 * session is found, it falls back to an empty workout. originalFavourite records the starting
	 * favourite flag for onBackPressed.
	 */
	@Override
	protected ActivityState createState()
	{
		WorkoutAddState state=new WorkoutAddState();
		state.filename=getIntent().getStringExtra("extra_filename_in");
		state.newWorkout=TextUtils.isEmpty(state.filename);
		state.extraType=getIntent().getIntExtra("extra_type", 102);

		if(state.newWorkout)
		{
			state.workout=new WorkoutData();
			state.originalWorkout=new WorkoutData(state.workout);
			state.favourite=false;
			state.workout.repeat=app.service.settings.getInt2("add_workout_repeat", 1);
		}
		else
		{
			SessionFile session=app.service.deviceListener.workoutFileManager.findWorkout(state.filename);
			if(session!=null)
			{
				state.workout=new WorkoutData(session.workout);
				state.originalWorkout=session.workout;
				state.favourite=session.isValid;
			}
			else
			{
				state.workout=new WorkoutData();
				state.originalWorkout=new WorkoutData(state.workout);
				state.favourite=false;
			}
		}
		state.originalFavourite=state.favourite;
		return state;
	}

	@Override
	protected ActivityState initState()
	{
		// Keeps the base class's state in the typed field used throughout this activity.
		state=(WorkoutAddState)super.initState();
		return state;
	}

	/**
	 * Calls showIntervalDialog again so that an interval dialog open in the restored state is
	 * rebuilt; with editingInterval false, it only dismisses a dialog that is still held.
	 */
	@Override
	protected void onReady()
	{
		super.onReady();
		showIntervalDialog();
	}
}
