/*
 * Shows a grid of modules and lets the user pick up to params.length of them, kept in selectedIds
 * in tap order. The caller's params array seeds the selection. On confirm the array is overwritten
 * in place with the chosen keys, padded with zeros, so the caller reads the result from its own
 * array. The inner adapter draws each module with its selection state and gets taps through
 * TouchAdapter. The confirm control is enabled only while at least one module is picked.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.adapter.TouchAdapter;
import com.dev.biorower.dialogs.NavigationDialog;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.ModuleCollection;

import java.util.ArrayList;

public class ParamSelectDialog
        extends NavigationDialog {

    ArrayList<Integer> selectedIds;
    int[]              params;
    LinearLayout       signInLayout;
    TextView           signInText;
    ImageView          signInIcon;

    public ParamSelectDialog(Context context, ModuleCollection modules, int[]  params) {
        super(context, R.style.DialogThemeBgd);

        setContentView(R.layout.dialog_select_params);

        showBack   = true;
        showSignIn = true;
        setupViews();
        setTitleText(R.string.SELECT_PARAMS);

        this.params = params;
        this.selectedIds = new ArrayList<Integer>();
        // Zeros are empty slots and are skipped; for example params {5, 0, 7} starts the selection
        // as [5, 7].
        for( int i = 0; i < this.params.length; i++ )
            if (this.params[i] != 0)
                this.selectedIds.add(this.params[i]);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
        if( tvMessage != null )
            tvMessage.setTypeface(typeface);

        GridView gvParams = (GridView) findViewById(R.id.gvParams);
        if( gvParams != null ) {
            ParamAdapter paramAdapter = new ParamAdapter(modules);
            gvParams.setAdapter(paramAdapter);
            // The adapter's own touch and scroll listeners drive item taps, which reach
            // dispatchItemClick.
            gvParams.setOnTouchListener(paramAdapter.touchListener);
            gvParams.setOnScrollListener(paramAdapter.scrollListener);

            gvParams.scrollBy(0, 1);
            gvParams.scrollBy(0, -1);
        }

        signInLayout = (LinearLayout) findViewById(R.id.lySignIn);
        signInText = (TextView) findViewById(R.id.tvSignIn);
        signInIcon = (ImageView) findViewById(R.id.ivSignIn);
        setSignInEnabled(selectedIds.size() > 0 ? true : false);

        show();
    }

    public void setSignInEnabled(boolean enabled) {
        signInLayout.setEnabled(enabled);
        signInText.setEnabled(enabled);
        signInIcon.setImageResource(enabled ? R.drawable.png_ok : R.drawable.png_ok_disabled_light);
    }

    @Override
    public void onSignInConfirmed() {
        // Writes the picks in order and fills the remaining slots with 0; for example [5, 7] in a
        // three-slot array gives {5, 7, 0}. The list can never be longer than the array, because
        // seeding and tapping both stop at its length.
        int size = selectedIds.size();
        for( int i = 0; i < params.length; i++ )
            params[i] = i < size ? selectedIds.get(i) : 0;
    }

    public class ParamAdapter
            extends TouchAdapter {

        ModuleCollection source;

        public ParamAdapter(ModuleCollection source) {
            this.source = source;
        }

        @Override
        public int getCount() {
            return source.size();
        }

        @Override
        public Object getItem(int position) {
            return source.get(position);
        }

        @Override
        public long getItemId(int position) {
            Module module = source.get(position);
            // A missing module gets id 0, the same value that marks an empty slot.
            return module != null ? module.key  : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Module module = source.get(position);
            if( module != null ) {
                int    id       = module.key;
                String label    = module.name;
                String details  = module.subtitle;
                int    image    = module.index;

                View view = convertView == null ?
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_param, null) : convertView;
                bindView(position, id, label, details, image, view);

                return view;
            }
            else {
                // A position with no module still returns a cell, but it is hidden and tagged -1.
                View view = convertView == null ?
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_param, null) : convertView;
                recycleView(view);

                return view;
            }
        }

        protected View bindView(int position, int id, String label, String details, int image, View view) {
            // A cell counts as highlighted when it sits at selectedPosition or when its key is in
            // selectedIds.
            int sz = selectedIds.size();
            boolean selected = false;
            for( int i = 0; i < sz; i++ ) {
                int selectedId = selectedIds.get(i);
                if( selectedId == id ) {
                    selected = true;
                    break;
                }
            }
            if( position != selectedPosition && !selected )
                image = getContext().getResources().getColor(R.color.br_bgd);

            view.setEnabled(isEnabled(position));

            TextView tvLabel = (TextView) view.findViewById(R.id.tvLabel);
            if( tvLabel != null ) {
                tvLabel.setTypeface(typeface);
                tvLabel.setText(label);
            }
            TextView tvDetails = (TextView) view.findViewById(R.id.tvDetails);
            if( tvDetails != null ) {
                tvDetails.setTypeface(typeface);
                tvDetails.setText(details);
            }
            ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);
            if( ivImage != null ) {
                // The icon is one of eleven signal drawables chosen by position modulo 11, so
                // position 13 gets signal2 and the pattern repeats every eleven cells.
                int test = (position % 11);
                int id2 = 0;
                switch( test) {
                    case  0: { id2 = R.drawable.png_signal0;  break; }
                    case  1: { id2 = R.drawable.png_signal1;  break; }
                    case  2: { id2 = R.drawable.png_signal2;  break; }
                    case  3: { id2 = R.drawable.png_signal3;  break; }
                    case  4: { id2 = R.drawable.png_signal4;  break; }
                    case  5: { id2 = R.drawable.png_signal5;  break; }
                    case  6: { id2 = R.drawable.png_signal6;  break; }
                    case  7: { id2 = R.drawable.png_signal7;  break; }
                    case  8 :{ id2 = R.drawable.png_signal8;  break; }
                    case 9 : { id2 = R.drawable.png_signal9;  break; }
                    case 10 :{ id2 = R.drawable.png_signal10; break; }
                }
                // Highlighted cells tint the icon with the image value, which comes from
                // module.index, as a color; other cells use the gray color.
                int image2 = position != selectedPosition && !selected ? getContext().getResources().getColor(R.color.obr_tgray) : image;
                Drawable drawable = getContext().getDrawable(id2);
                // mutate gives this drawable its own state, so the color filter does not tint
                // other cells that load the same resource; SRC_IN paints the icon's shape in the
                // chosen color.
                drawable.mutate();
                drawable.setColorFilter(image2, PorterDuff.Mode.SRC_IN);
                ivImage.setImageDrawable(drawable);
            }
            RelativeLayout lyItem = (RelativeLayout) view.findViewById(R.id.lyItem);
            if( lyItem != null ) {
                // One color for the cell at selectedPosition, a second for other selected modules,
                // and a third for all the rest.
                image     = position == selectedPosition ? R.color.br_tgray_d : (selected ? R.color.br_tgray_dd : R.color.br_tgray_m);

                int color = getContext().getResources().getColor(image);
                lyItem.setBackgroundColor(color);

                // Both the cell and its inner layout are tagged with the module key.
                lyItem.setTag(id);
            }
            view.setTag(id);
            view.setVisibility(View.VISIBLE);

            return view;
        }

        protected View recycleView(View view) {
            view.setVisibility(View.INVISIBLE);
            view.setTag(-1);
            return view;
        }

        @Override
        public void dispatchItemClick(View view, int position) {
            long id = getItemId(position);

            boolean remove = false;
            int     sz     = selectedIds.size();
            for( int i = 0; i < sz; i++ ) {
                // The stored Integer is unboxed and widened to a long to compare it with id.
                if( selectedIds.get(i) == id ) {
                    selectedIds.remove(i);
                    remove = true;
                    break;
                }
            }

            if( !remove ) {
                if( selectedIds.size() < params.length )
                    selectedIds.add((int) id);
                else if( params.length > 0 )
                    selectedIds.set(selectedIds.size() - 1, (int) id);
            }

            // The grid is redrawn so the highlights follow the new selection.
            notifyDataSetChanged();
            setSignInEnabled(selectedIds.size() > 0 ? true : false);

            super.dispatchItemClick(view, position);
        }
    }
}
