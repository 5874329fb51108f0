/*
 * Shows a user-chosen set of up to eight workout parameters in a two-row grid and lets the user
 * insert, remove or change them in place. Module keys are read from settings, packed in row-major
 * order by placeItem, then spread over one or two rows by arrangeRows. refreshLayout,
 * updateTextSizes and updateWeights turn those counts into visibility, font sizes and spacer
 * weights. updateValues fills each cell from the current session. A tap on the screen shows
 * per-slot edit buttons, and a main-thread handler fades them out again through the phase field
 * and the revealTask and resetTask runnables.
 */
package com.dev.biorower.activities;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.DeviceController;
import com.dev.biorower.app.PreferencesStore;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.TrackPoint;
import com.dev.biorower.app.workout.WorkoutStats;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.util.ViewList;

import java.util.ArrayList;
import java.util.Arrays;

public class SessionCustomFragment extends SessionFragment2 {

   public SessionCustomFragment() {
      super();
      // Both animators target the alpha of the visibleViews list, which is built by its field
      // initializer before this constructor body runs. They therefore act on whichever button
      // layouts that list holds when an animator starts.
      fadeInAnimator = ObjectAnimator.ofFloat(visibleViews, "alpha", 0.0f, 1.0f);
      fadeOutAnimator = ObjectAnimator.ofFloat(visibleViews, "alpha", 1.0f, 0.0f);
   }

   public static SessionCustomFragment newInstance() {
      SessionCustomFragment fragment = new SessionCustomFragment();
      return fragment;
   }

   /**
    * Places the module with the given key at cursor p and advances the cursor along the row,
    * wrapping to the next row after four columns. Key 0 or a key ModuleManager does not know is
    * skipped without moving the cursor, so later keys close the gap. Returns the count,
    * incremented only when a module was placed.
    */
   public int placeItem(int key, int count, Point p) {
      if (key != 0) {
         Module item = ModuleManager.combinedModules.getById(key);
         if (item != null) {
            items[p.x][p.y] = item;
            ++count;
            ++p.y;
            if (p.y >= 4) {
               ++p.x;
               p.y = 0;
            }
         }
      }
      return count;
   }

   /**
    * Gathers every module except the one at (i, j) in row-major order, rewrites the grid packed
    * from the top-left with nulls after, and re-splits the rows. arrangeRows relies on this packed
    * input. Example: a five-item grid laid out as [a,b,-,-][c,d,e,-] with d removed is repacked as
    * [a,b,c,e] and then split into two rows of two.
    */
   public void removeItem(int i, int j) {
      ArrayList<Module> list = new ArrayList<>(8);
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            if (r != i || c != j) {
               Module item = items[r][c];
               if (item != null) {
                  list.add(item);
               }
            }
         }
      }
      int count = list.size();
      for (int index = 0; index < 8; ++index) {
         items[index / 4][index % 4] = index < count ? list.get(index) : null;
      }
      arrangeRows(count);
   }

   public void setItem(int i, int j, Module a) {
      items[i][j] = a;
   }

   /**
    * Rebuilds the grid row-major with the modules of a added just before or just after the cell
    * (row, column), then re-splits the rows as removeItem does. Only the first eight entries of
    * the combined list are written back into the grid.
    */
   public void insertItems(int row, int column, boolean before, ArrayList<Module> a) {
      int count;
      boolean itemsMatch;
      Module item;
      ArrayList<Module> list = new ArrayList<>(8);
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            itemsMatch = r == row && c == column;
            if (itemsMatch && before) {
               for (count = 0; count < a.size(); ++count) {
                  list.add(a.get(count));
               }
            }
            item = items[r][c];
            if (item != null) {
               list.add(item);
            }
            if (itemsMatch && !before) {
               for (count = 0; count < a.size(); ++count) {
                  list.add(a.get(count));
               }
            }
         }
      }
      count = list.size();
      for (int index = 0; index < 8; ++index) {
         items[index / 4][index % 4] = index < count ? list.get(index) : null;
      }
      arrangeRows(count);
   }

   /**
    * Current grid contents, indexed [row][column]. Null marks an unused cell. After arrangeRows
    * the used cells are not always contiguous: five items sit as two on top and three below.
    */
   Module[][] items = new Module[2][4];
   /**
    * 0 means the edit buttons are hidden, 1 means they are shown and waiting for revealTask, and 2
    * means they are fading out before resetTask hides them.
    */
   int phase;
   int[] rowCounts = new int[2]; // number of items in each row
   Point gridSize = new Point(); // x: number of rows, y: items in the longest row
   LinearLayout[] rows = new LinearLayout[2];
   /**
    * Layout params of the five spacer views in each row. updateWeights edits their weights, and
    * refreshLayout requests a layout so the new weights take effect.
    */
   LinearLayout.LayoutParams[][] spaceParams = new LinearLayout.LayoutParams[2][5];
   ParamSlot[][] slots = new ParamSlot[2][4];
   View bottomSpacing;
   View rowSpacing;
   /**
    * Full sizes are used while the edit buttons are visible. The compact sizes are applied by
    * hideSlots when the buttons are gone and the cells have more room.
    */
   float headerTextSize;
   float valueTextSize;
   float compactHeaderSize;
   float compactValueSize;
   Handler handler;
   /**
    * Cleared by the first refresh() so that the buttons are revealed once after the fragment first
    * refreshes.
    */
   boolean needsRefresh = true;

   ObjectAnimator fadeInAnimator;
   ObjectAnimator fadeOutAnimator;


   /**
    * Shows the edit buttons of all used slots, either at once or fading in.
    */
   public void refreshSlots(boolean instantly) {
      // Ending both animators first jumps any running fade to its final alpha, so the list can be
      // refilled without a running animator still holding the previous set of views.
      fadeInAnimator.end();
      fadeOutAnimator.end();
      visibleViews.clear();
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            if (items[r][c] != null) {
               ParamSlot slot = slots[r][c];
               slot.headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
               slot.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
               slot.buttonsLayout.setVisibility(View.VISIBLE);

               // An instant show forces alpha to 1 because a previous fade-out leaves the layouts
               // at alpha 0.
               if (instantly) {
                  slot.buttonsLayout.setAlpha(1.0f);
               } else {
                  visibleViews.add(slot.buttonsLayout);
               }
            }
         }
      }

      if (!instantly && visibleViews.size() > 0) {
         // fade the buttons in
         fadeInAnimator.start();
      }
   }

   @Override
   public void onReset() {
      // Show zero values for all parameters.
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            Module item = items[r][c];
            if (item != null) {
               String value = "";
               // These six keys display as a pair joined by " - ", matching the split format used
               // by updateValues. Here both halves show the formatted zero.
               switch (item.key) {
                  case 1011:
                  case 1015:
                  case 2022:
                  case 2023:
                  case 2030:
                  case 2031:
                     value = item.formatValue(0.0);
                     value += " - " + value;
                     break;
                  default:
                     value = item.formatValue(0.0);
               }
               slots[r][c].valueView.setText(value);
            }
         }
      }
   }

   /**
    * Expects items packed row-major (as placeItem, removeItem and insertItems leave them) and
    * splits them into rows. One to three items stay in a single row, four become 2+2, five 2+3,
    * six 3+3, seven 3+4, and eight 4+4. Each case moves the tail of the top row to the front of
    * the bottom row, shifting existing bottom items right first. The default case also covers
    * zero, giving one row with gridSize.y of 0.
    */
   public void arrangeRows(int count) {
      switch (count) {
         case 4: {
            items[1][0] = items[0][2]; //bot0 = top2
            items[1][1] = items[0][3]; //bot1 = top3
            items[0][2] = null;
            items[0][3] = null;
            rowCounts[0] = 2;
            rowCounts[1] = 2;
            gridSize.x = 2;
            gridSize.y = 2;
            break;
         }
         case 5: {
            items[1][2] = items[1][0]; //bot2 = bot0
            items[1][0] = items[0][2]; //bot0 = top2
            items[1][1] = items[0][3]; //bot1 = top3
            items[0][2] = null;
            items[0][3] = null;
            rowCounts[0] = 2;
            rowCounts[1] = 3;
            gridSize.x = 2;
            gridSize.y = 3;
            break;
         }
         case 6: {
            items[1][2] = items[1][1]; //bot2 = bot1
            items[1][1] = items[1][0]; //bot1 = bot0
            items[1][0] = items[0][3]; //bot0 = top3
            items[0][3] = null;
            rowCounts[0] = 3;
            rowCounts[1] = 3;
            gridSize.x = 2;
            gridSize.y = 3;
            break;
         }
         case 7: {
            items[1][3] = items[1][2]; //bot3 = bot2
            items[1][2] = items[1][1]; //bot2 = bot1
            items[1][1] = items[1][0]; //bot1 = bot0
            items[1][0] = items[0][3]; //bot0 = top3
            items[0][3] = null;
            rowCounts[0] = 3;
            rowCounts[1] = 4;
            gridSize.x = 2;
            gridSize.y = 4;
            break;
         }
         case 8: {
            rowCounts[0] = 4;
            rowCounts[1] = 4;
            gridSize.x = 2;
            gridSize.y = 4;
            break;
         }
         default: {
            rowCounts[0] = count;
            rowCounts[1] = 0;
            gridSize.x = 1;
            gridSize.y = count;
            break;
         }
      }
   }


   /**
    * Carried through activity.state.pendingItem while the select dialog is open and handed back to
    * onItemChanged, so the result is applied to the cell that opened the dialog.
    */
   class PendingAction {
      int kind;     // 0 insert, 1 change
      int row;
      int column;
      boolean insert;   // insert before if true, or after if false

      public PendingAction(int kind, int i, int j, boolean ins) {
         this.kind = kind;
         row = i;
         column = j;
         insert = ins;
      }
   }

   /**
    * Opens the selection dialog for adding modules next to (i, j). selectedIds gets one zeroed
    * entry per free cell, which bounds how many modules can come back. With seven items in use the
    * array has length 1, and with eight it has length 0, which makes onItemChanged ignore the
    * result.
    */
   public void requestChange(int i, int j, boolean ins) {
      scheduleRefresh(true);
      activity.state.pendingItem = new PendingAction(0, i, j, ins);
      activity.state.items = ModuleManager.combinedModules;
      activity.state.selectedIds = new int[8 - getSlotCount()];
      Arrays.fill(activity.state.selectedIds, 0);
      activity.state.selectVisible = true;
      activity.showSelectDialog();
   }

   /**
    * Opens the selection dialog for replacing the module at (i, j), with the single selected id
    * preset to the current key, or 0 when the cell is empty.
    */
   public void requestSlot(int i, int j) {
      scheduleRefresh(true);
      activity.state.pendingItem = new PendingAction(1, i, j, false);
      activity.state.items = ModuleManager.combinedModules;
      activity.state.selectedIds = new int[1];
      Module item = items[i][j];
      activity.state.selectedIds[0] = item != null ? item.key : 0;
      activity.state.selectVisible = true;
      activity.showSelectDialog();
   }

   @Override
   public void onSessionEvent(IntBitSet event, Object data) {
      super.onSessionEvent(event, data);
      // Values are redrawn only for events carrying bit 38 or 126. Every other event is left to
      // the superclass handling alone.
      if (event.containsAny(38, 126)) {
         updateValues();
      }
   }

   @Override
   public void onItemChanged(Object result) {
      if (result == null || !(result instanceof PendingAction)) {
         return;
      }
      // An empty selection array (grid already full when inserting) means nothing can be applied.
      if (activity.state.selectedIds.length <= 0) {
         return;
      }

      PendingAction action = (PendingAction) result;
      Module item;
      switch (action.kind) {
         case 0: {
            ArrayList<Module> list = new ArrayList<>(8);
            // Zero ids are unused picks and ids ModuleManager cannot resolve are dropped, so the
            // list may be shorter than the array or empty.
            for (int value, n = 0; n < activity.state.selectedIds.length; ++n) {
               value = activity.state.selectedIds[n];
               if (value != 0) {
                  item = ModuleManager.combinedModules.getById(value);
                  if (item != null) {
                     list.add(item);
                  }
               }
            }
            if (list.size() <= 0) {
               return;
            }
            insertItems(action.row, action.column, action.insert, list);
            break;
         }
         case 1: {
            int n = activity.state.selectedIds[0];
            if (n == 0) {
               return;
            }
            item = ModuleManager.combinedModules.getById(n);
            if (item == null) {
               return;
            }
            // Replacing keeps the item count, so unlike inserting no row re-split is needed here.
            setItem(action.row, action.column, item);
            break;
         }
         default: {
            return;
         }
      }

      // The layout goes first so headers and visibility match the new grid. Then the keys are
      // persisted, values are filled for the new cells, and the edit buttons are shown again with
      // a fresh timeout.
      refreshLayout();
      saveItems();
      updateValues();
      scheduleRefresh(true);
   }

   /**
    * Cancels any pending fade-out or hide, shows the buttons, and restarts the 4000 ms countdown
    * to revealTask. Buttons already in phase 1 are shown instantly, because they are still fully
    * visible. A tap during phase 2 or phase 0 fades them in from alpha 0. Requires handler, which
    * onCreateView creates.
    */
   public void scheduleRefresh(boolean skipFirstFrame) {
      handler.removeCallbacks(revealTask);
      handler.removeCallbacks(resetTask);

      refreshSlots(skipFirstFrame || phase == 1);
      phase = 1;
      handler.postDelayed(revealTask, 4000);
   }

   @Override
   public void refresh() {
      super.refresh();
      updateValues();
      if (needsRefresh) {
         scheduleRefresh(true);
         needsRefresh = false;
      }
   }

   ViewList visibleViews = new ViewList(8);

   /**
    * Same post-edit sequence as onItemChanged, run after the grid has been repacked without the
    * removed cell.
    */
   public void removeAndRefresh(int i, int j) {
      removeItem(i, j);
      refreshLayout();
      saveItems();
      updateValues();
      scheduleRefresh(true);
   }

   @Override
   public void onDataChanged(Object param) {
      if (param != null && param instanceof PendingAction) {
         scheduleRefresh(true);
      }
   }

   /**
    * Puts the full text sizes on every used slot and fades their edit buttons out over the 400 ms
    * set in onCreateView. The buttons stay VISIBLE at alpha 0 until resetTask runs hideSlots.
    */
   public void animateHighlight() {
      fadeInAnimator.end();
      fadeOutAnimator.end();
      visibleViews.clear();
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            if (items[r][c] != null) {
               ParamSlot slot = slots[r][c];
               slot.headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
               slot.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
               visibleViews.add(slots[r][c].buttonsLayout);
            }
         }
      }

      if (visibleViews.size() > 0) {
         fadeOutAnimator.start();
      }
   }

   /**
    * Switches used slots to the compact font sizes and removes their edit buttons from layout.
    * Empty slots are already GONE through refreshLayout.
    */
   public void hideSlots() {
      fadeInAnimator.end();
      fadeOutAnimator.end();
      visibleViews.clear();
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            if (items[r][c] != null) {
               ParamSlot slot = slots[r][c];
               slot.headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, compactHeaderSize);
               slot.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, compactValueSize);
               slots[r][c].buttonsLayout.setVisibility(View.GONE);
            }
         }
      }
   }

   /**
    * Runs 4000 ms after scheduleRefresh. It starts the 400 ms fade-out and schedules the hide 500
    * ms later, so the fade finishes before the buttons disappear.
    */
   Runnable revealTask = new Runnable() {
      @Override
      public void run() {
         phase = 2;
         animateHighlight();
         handler.postDelayed(resetTask, 500);
      }
   };

   Runnable resetTask = new Runnable() {
      @Override
      public void run() {
         phase = 0;
         hideSlots();
      }
   };

   /**
    * Derived from rowCounts, so it reflects the grid only after arrangeRows has run.
    */
   public int getSlotCount() {
      return rowCounts[0] + rowCounts[1];
   }

   /**
    * Reads the eight saved keys. The first three default to 1003, 1006 and 2002 and the rest to 0.
    * placeItem packs the readable ones from the top-left, so saved gaps vanish. When none can be
    * placed, the same three defaults are placed so the screen is never empty.
    */
   public void loadItems() {
      Point p = new Point(0, 0);
      int n = 0;
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[0][0], 1003), n, p);
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[0][1], 1006), n, p);
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[0][2], 2002), n, p);
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[0][3], 0), n, p);
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[1][0], 0), n, p);
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[1][1], 0), n, p);
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[1][2], 0), n, p);
      n = placeItem(activity.app.service.settings.getInt2(PreferencesStore.customParams[1][3], 0), n, p);
      if (n == 0) {
         // Always have a default parameter on the screen.
         n = placeItem(1003, n, p);
         n = placeItem(1006, n, p);
         n = placeItem(2002, n, p);
      }
      arrangeRows(n);
   }

   /**
    * Writes all eight cells, with 0 for empty ones, in the arranged layout. For five items that
    * stores keys as [a,b,0,0][c,d,e,0], which loadItems repacks back to the same five.
    */
   public void saveItems() {
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            Module item = items[r][c];
            int key = item != null ? item.key : 0;
            activity.app.service.settings.putInt(PreferencesStore.customParams[r][c], key);
         }
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View view = inflater.inflate(R.layout.fragment_session_custom, container, false);

      // A new view starts in the hidden phase, with a 200 ms fade-in and a 400 ms fade-out.
      phase = 0;
      fadeInAnimator.setDuration(200);
      fadeOutAnimator.setDuration(400);
      handler = new Handler(Looper.getMainLooper());

      View lySessionCustom = view.findViewById(R.id.lySessionCustom);
      lySessionCustom.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // A tap anywhere on the screen shows the edit buttons with a fade-in and restarts
            // their timeout.
            scheduleRefresh(false);
         }
      });

      rows[0] = (LinearLayout) view.findViewById(R.id.lyRow0);
      rows[1] = (LinearLayout) view.findViewById(R.id.lyRow1);

      slots[0][0] = new ParamSlot(0, 0, view, R.id.lyParam00, R.id.tvHeader00, R.id.tvValue00, R.id.lyButtons00, R.id.lyInsert00, R.id.lyRemove00, R.id.lyChange00, R.id.lyInsertAfter00);
      slots[0][1] = new ParamSlot(0, 1, view, R.id.lyParam01, R.id.tvHeader01, R.id.tvValue01, R.id.lyButtons01, R.id.lyInsert01, R.id.lyRemove01, R.id.lyChange01, R.id.lyInsertAfter01);
      slots[0][2] = new ParamSlot(0, 2, view, R.id.lyParam02, R.id.tvHeader02, R.id.tvValue02, R.id.lyButtons02, R.id.lyInsert02, R.id.lyRemove02, R.id.lyChange02, R.id.lyInsertAfter02);
      slots[0][3] = new ParamSlot(0, 3, view, R.id.lyParam03, R.id.tvHeader03, R.id.tvValue03, R.id.lyButtons03, R.id.lyInsert03, R.id.lyRemove03, R.id.lyChange03, R.id.lyInsertAfter03);
      slots[1][0] = new ParamSlot(1, 0, view, R.id.lyParam10, R.id.tvHeader10, R.id.tvValue10, R.id.lyButtons10, R.id.lyInsert10, R.id.lyRemove10, R.id.lyChange10, R.id.lyInsertAfter10);
      slots[1][1] = new ParamSlot(1, 1, view, R.id.lyParam11, R.id.tvHeader11, R.id.tvValue11, R.id.lyButtons11, R.id.lyInsert11, R.id.lyRemove11, R.id.lyChange11, R.id.lyInsertAfter11);
      slots[1][2] = new ParamSlot(1, 2, view, R.id.lyParam12, R.id.tvHeader12, R.id.tvValue12, R.id.lyButtons12, R.id.lyInsert12, R.id.lyRemove12, R.id.lyChange12, R.id.lyInsertAfter12);
      slots[1][3] = new ParamSlot(1, 3, view, R.id.lyParam13, R.id.tvHeader13, R.id.tvValue13, R.id.lyButtons13, R.id.lyInsert13, R.id.lyRemove13, R.id.lyChange13, R.id.lyInsertAfter13);

      spaceParams[0][0] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace00).getLayoutParams();
      spaceParams[0][1] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace01).getLayoutParams();
      spaceParams[0][2] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace02).getLayoutParams();
      spaceParams[0][3] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace03).getLayoutParams();
      spaceParams[0][4] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace04).getLayoutParams();
      spaceParams[1][0] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace10).getLayoutParams();
      spaceParams[1][1] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace11).getLayoutParams();
      spaceParams[1][2] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace12).getLayoutParams();
      spaceParams[1][3] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace13).getLayoutParams();
      spaceParams[1][4] = (LinearLayout.LayoutParams) view.findViewById(R.id.vSpace14).getLayoutParams();

      bottomSpacing = view.findViewById(R.id.vBottomSpacing);
      rowSpacing = view.findViewById(R.id.vRowSpacing);

      // The order matters. loadItems sets rowCounts and gridSize, which refreshLayout and
      // updateTextSizes read. hideSlots then applies the compact sizes just computed. updateValues
      // runs last, when headers and visibility are in place.
      loadItems();
      refreshLayout();
      hideSlots();
      updateBottomMargin(view);
      updateValues();

      return view;
   }

   /**
    * Holds the views of one grid cell and routes its four edit buttons to the fragment, using the
    * fixed row and column it was built for.
    */
   class ParamSlot {

      int row;
      int column;
      View removeButton;
      View insertButton;
      View changeButton;
      View insertAfterButton;
      TextView headerView;
      TextView valueView;
      LinearLayout paramLayout;
      LinearLayout buttonsLayout;

      View.OnClickListener clickListener = new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // One listener serves all four buttons and tells them apart by view identity.
            if (view == insertButton) {
               requestChange(row, column, true);
            } else if (view == insertAfterButton) {
               requestChange(row, column, false);
            } else if (view == removeButton) {
               removeAndRefresh(row, column);
            } else if (view == changeButton) {
               requestSlot(row, column);
            }
         }
      };

      /**
       * Looks up every child view by id under parent and attaches the shared listener. It reads
       * activity.typeface, so the activity must be set before onCreateView builds the slots.
       */
      ParamSlot(int i, int j, View parent, int paramLayoutId, int headerId, int valueId, int buttonsLayoutId,
                int insertButtonId, int removeButtonId, int changeButtonId, int insertAfterButtonId) {
         row = i;
         column = j;
         paramLayout = parent.findViewById(paramLayoutId);
         headerView = parent.findViewById(headerId);
         valueView = parent.findViewById(valueId);
         buttonsLayout = parent.findViewById(buttonsLayoutId);
         insertButton = parent.findViewById(insertButtonId);
         removeButton = parent.findViewById(removeButtonId);
         changeButton = parent.findViewById(changeButtonId);
         insertAfterButton = parent.findViewById(insertAfterButtonId);
         LinearLayout.LayoutParams paramParams = (LinearLayout.LayoutParams) paramLayout.getLayoutParams();
         headerView.setTypeface(activity.typeface);
         valueView.setTypeface(activity.typeface);
         insertButton.setOnClickListener(clickListener);
         removeButton.setOnClickListener(clickListener);
         changeButton.setOnClickListener(clickListener);
         insertAfterButton.setOnClickListener(clickListener);
      }
   }

   public void refreshLayout() {
      updateTextSizes();
      updateWeights();
      // The last used cell is at the end of the last row. Example: five items give gridSize (2,3)
      // and rowCounts {2,3}, so lastRow is 1 and lastColumn is 2, the cell holding the fifth item.
      int lastRow = gridSize.x - 1;
      int lastColumn = rowCounts[lastRow] - 1;
      final int maxCount = 4;
      // Inserting is offered unless all eight cells are used.
      boolean hasEmptySpace = !(rowCounts[0] >= maxCount && rowCounts[1] >= maxCount);
      for (int r = 0; r < 2; ++r) {
         for (int c = 0; c < 4; ++c) {
            Module a = items[r][c];
            ParamSlot slot = slots[r][c];
            if (a != null) {
               slot.headerView.setText(a.getUpperName());
               slot.paramLayout.setVisibility(View.VISIBLE);
               if (hasEmptySpace) {
                  slot.insertButton.setVisibility(View.VISIBLE);
                  // only the last used slot offers inserting after it
                  boolean showInsertAfter = r == lastRow && c == lastColumn;
                  slot.insertAfterButton.setVisibility(showInsertAfter ? View.VISIBLE : View.GONE);
               } else {
                  slot.insertButton.setVisibility(View.GONE);
                  slot.insertAfterButton.setVisibility(View.GONE);
               }
            } else {
               slot.paramLayout.setVisibility(View.GONE);
            }
         }
      }

      // With a single item the remove button of the only cell is hidden, so at least one parameter
      // always stays on screen.
      slots[0][0].removeButton.setVisibility(gridSize.x == 1 && gridSize.y == 1 ? View.GONE : View.VISIBLE);
      rowSpacing.setVisibility(gridSize.x > 1 ? View.VISIBLE : View.GONE);

      rows[0].requestLayout();
      rows[1].requestLayout();

      // The extra bottom spacing is shown only when the session mode is 1 and the grid has a
      // single row.
      if (activity.app.service.deviceListener.session.sessionMode == 1 && gridSize.x == 1) {
         bottomSpacing.setVisibility(View.VISIBLE);
      } else {
         bottomSpacing.setVisibility(View.GONE);
      }
   }

   /**
    * Sets spacer weights by row shape. When the top row is one shorter than the bottom row (2 over
    * 3, or 3 over 4), its first spacer and the spacer after its last cell get 0.5 each. Every
    * other spacer is 0, and bottom-row spacers are reset to 0 whenever a second row exists.
    */
   public void updateWeights() {
      if (gridSize.x == 1) {
         for (int i = 0; i < spaceParams[0].length; ++i) {
            spaceParams[0][i].weight = 0;
         }
      } else if (rowCounts[1] == 2) {
         for (int i = 0; i < spaceParams[0].length; ++i) {
            spaceParams[0][i].weight = 0;
            spaceParams[1][i].weight = 0;
         }
      } else if (rowCounts[1] == 3) {
         if (rowCounts[0] == 2) {
            spaceParams[0][0].weight = 0.5f;
            spaceParams[0][1].weight = 0;
            spaceParams[0][2].weight = 0.5f;
            spaceParams[0][3].weight = 0;
            spaceParams[0][4].weight = 0;
            for (int i = 0; i < spaceParams[1].length; ++i) {
               spaceParams[1][i].weight = 0;
            }
         } else {
            for (int i = 0; i < spaceParams[0].length; ++i) {
               spaceParams[0][i].weight = 0;
               spaceParams[1][i].weight = 0;
            }
         }
      } else {
         // Reached when the bottom row holds four items, meaning seven or eight items in all.
         if (rowCounts[0] == 3) {
            spaceParams[0][0].weight = 0.5f;
            spaceParams[0][1].weight = 0;
            spaceParams[0][2].weight = 0;
            spaceParams[0][3].weight = 0.5f;
            spaceParams[0][4].weight = 0;
         } else {
            for (int i = 0; i < spaceParams[0].length; ++i) {
               spaceParams[0][i].weight = 0;
            }
         }
         for (int i = 0; i < spaceParams[1].length; ++i) {
            spaceParams[1][i].weight = 0;
         }
      }
   }

   /**
    * Chooses font sizes from the grid shape. In one row, fewer items get larger text: one item
    * uses the xl sizes, two use l, and three use the base sizes. Compact sizes are one step up
    * from the full ones. With two rows the full sizes are the base ones. Compact sizes stay at the
    * base size when a row has four items, and use l otherwise. Needs the fragment attached because
    * it calls getResources.
    */
   public void updateTextSizes() {
      Resources res = getResources();
      if (gridSize.x == 1) {
         if (gridSize.y == 1) {
            headerTextSize = res.getDimension(R.dimen.session_font_size_header_custom_xl);
            valueTextSize = res.getDimension(R.dimen.session_font_size_value_custom_xl);
            compactHeaderSize = res.getDimension(R.dimen.session_font_size_header_custom_xxl);
            compactValueSize = res.getDimension(R.dimen.session_font_size_value_custom_xxl);
         } else if (gridSize.y == 2) {
            headerTextSize = res.getDimension(R.dimen.session_font_size_header_custom_l);
            valueTextSize = res.getDimension(R.dimen.session_font_size_value_custom_l);
            compactHeaderSize = res.getDimension(R.dimen.session_font_size_header_custom_xl);
            compactValueSize = res.getDimension(R.dimen.session_font_size_value_custom_xl);
         } else {
            headerTextSize = res.getDimension(R.dimen.session_font_size_header);
            valueTextSize = res.getDimension(R.dimen.session_font_size_value);
            compactHeaderSize = res.getDimension(R.dimen.session_font_size_header_custom_l);
            compactValueSize = res.getDimension(R.dimen.session_font_size_value_custom_l);
         }
      } else {
         headerTextSize = res.getDimension(R.dimen.session_font_size_header);
         valueTextSize = res.getDimension(R.dimen.session_font_size_value);
         if (gridSize.y > 3) {
            compactHeaderSize = headerTextSize;
            compactValueSize = valueTextSize;
         } else {
            compactHeaderSize = res.getDimension(R.dimen.session_font_size_header_custom_l);
            compactValueSize = res.getDimension(R.dimen.session_font_size_value_custom_l);
         }
      }
   }

   public void updateValues() {
      WorkoutStats dataSplit = null;
      TrackPoint summary = null;
      DeviceController controller = activity.app.service.deviceListener;
      if (controller.session.currentSession != null) {
         // Reads the split under the controller's lock. currentSession is read again inside
         // because the first check ran without the lock.
         synchronized (controller) {
            Session session = activity.app.service.deviceListener.session.currentSession;
            if (session != null && activity.app.service.deviceListener.session.currentSession.currentSplit != null && !activity.app.service.deviceListener.session.currentSession.currentSplit.isDegenerate()) {
               dataSplit = activity.app.service.deviceListener.session.currentSession.currentSplit.summary;
               // Walks strokes from newest to oldest and stops at the first with a valid primary
               // value. If none is valid, summary ends on the oldest invalid stroke, which the
               // check after the lock rejects.
               for (int i = activity.app.service.deviceListener.session.currentSession.currentSplit.strokes.size() - 1; i >= 0; --i) {
                  summary = activity.app.service.deviceListener.session.currentSession.currentSplit.strokes.get(i);
                  if (summary.isPrimaryValid()) {
                     break;
                  }
               }
            }
         }
      }
      // Without a valid split and stroke every cell shows its zero value through onReset.
      if (dataSplit == null || summary == null || !summary.isPrimaryValid()) {
         onReset();
      } else {
         // do the loop outside synchronized
         for (int r = 0; r < 2; ++r) {
            for (int c = 0; c < 4; ++c) {
               Module item = items[r][c];
               if (item != null) {
                  ParamSlot slot = slots[r][c];
                  // Base modules read from the latest valid stroke, and extended modules read from
                  // the split summary. The first lookup that finds the key decides the source.
                  if (ModuleManager.baseModules.getById(item.key) != null) {
                     switch (item.key) {
                        case 1011:
                        case 1015: {
                           // For the two base pair keys the stroke field is shown with its
                           // complement to 100. A field of 48 shows as the formatting of 48, then
                           // " - ", then the formatting of 52.
                           final float p = summary.getFieldById(item.key);
                           final String left = item.formatValue(p);
                           final String right = item.formatValue(100 - p);
                           slot.valueView.setText(left + " - " + right);
                           break;
                        }
                        default: {
                           // We have a summary value.
                           final float a = summary.getFieldById(item.key);
                           final String value = item.formatValue(a);
                           slots[r][c].valueView.setText(value);
                           break;
                        }
                     }
                  } else if (ModuleManager.extendedModules.getById(item.key) != null) {
                     switch (item.key) {
                        case 2022:
                        case 2023:
                        case 2030:
                        case 2031: {
                           // The four extended pair keys follow the same split, using the value
                           // from the split summary.
                           final float p = dataSplit.getField(item.key);
                           final String left = item.formatValue(p);
                           final String right = item.formatValue(100 - p);
                           slot.valueView.setText(left + " - " + right);
                           break;
                        }
                        default: {
                           // We have a parameter value.
                           float a = dataSplit.getField(item.key);
                           String value = item.formatValue(a);
                           slots[r][c].valueView.setText(value);
                           break;
                        }
                     }
                  } else {
                     // unknown parameter
                     slot.valueView.setText("");
                  }
               }
            }
         }
      }
   }
}
