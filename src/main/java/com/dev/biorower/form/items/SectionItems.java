/*
 * Loads one user's stored modules, picks out fixed ids 3000 to 3040 into public fields, and then
 * rebuilds the inherited items list as an ordered sequence of layout slots. A null entry in that
 * list marks an empty slot. The position of each module therefore comes only from the order of the
 * add calls. The section, panel and button blocks are appended only when their lead field is
 * non-null, and each skipped block shifts every later slot forward.
 */
package com.dev.biorower.form.items;

import com.dev.biorower.database.DatabaseHelper;
import com.dev.biorower.database.MtUserDao;

/**
 * Each public field holds what getById returned during the last populate call. The null checks
 * below treat a null field as an absent module.
 */
public class SectionItems extends ModuleList<SimpleModule> {

	public SimpleModule
		colorItem,
		numberItem,
		dateItem, timeItem,
		passwordItem,

		actionItem, closeItem,
		headerItem, titleItem, subtitleItem, captionItem,
		separatorItem, iconItem,
		toggleItem, checkboxItem, radioItem, sliderItem, spinnerItem, textFieldItem,
		buttonItem, linkItem,
		listItem, menuItem,
				imageItem, videoItem,audioItem, sectionStartItem, sectionTitleItem, sectionSubtitleItem,
				sectionFooterItem, cardItem, cardTitleItem, cardSubtitleItem, cardFooterItem,
				panelItem, panelTitleItem, panelSubtitleItem, panelFooterItem, tagItem, badgeItem,
				progressItem;

	/**
	 * Rebuilds the fields and slots for the given user. Every slot index depends on all the adds
	 * before it, so inserting or removing a single add moves every later module.
	 */
	public void populate(DatabaseHelper activity, int userAndroid) {
		clear();

		// Loads the given user's modules into this.modulesById; every lookup below reads only from
		// this load.
		MtUserDao.loadUserStrokes(activity, this.modulesById,userAndroid);

		// The ids do not follow field order: the header uses 3040 while title starts at 3000.
		// Changing an id here changes which stored module lands in the field, but not the slot
		// where it is placed.
		headerItem = this.getById(3040);
		titleItem = this.getById(3000);
		subtitleItem = this.getById(3001);
		captionItem = this.getById(3002);
		iconItem = this.getById(3003);
		separatorItem = this.getById(3004);
		toggleItem = this.getById(3005);
		checkboxItem = this.getById(3006);
		radioItem = this.getById(3007);
		sliderItem = this.getById(3008);
		spinnerItem = this.getById(3009);
		textFieldItem = this.getById(3010);
		dateItem = this.getById(3011);
		timeItem = this.getById(3012);
		colorItem = this.getById(3013);
		numberItem = this.getById(3014);
		passwordItem = this.getById(3015);
		buttonItem = this.getById(3016);
		linkItem = this.getById(3017);
		listItem = this.getById(3018);
		menuItem = this.getById(3019);
		progressItem = this.getById(3020);
		imageItem = this.getById(3021);
		videoItem = this.getById(3022);
		audioItem = this.getById(3023);
		sectionStartItem = this.getById(3024);
		sectionTitleItem = this.getById(3025);
		sectionSubtitleItem = this.getById(3026);
		sectionFooterItem = this.getById(3027);
		cardItem = this.getById(3028);
		cardTitleItem = this.getById(3029);
		cardSubtitleItem = this.getById(3030);
		cardFooterItem = this.getById(3031);
		panelItem = this.getById(3032);
		panelTitleItem = this.getById(3033);
		panelSubtitleItem = this.getById(3034);
		panelFooterItem = this.getById(3035);
		tagItem = this.getById(3036);
		badgeItem = this.getById(3037);
		actionItem = this.getById(3038);
		closeItem = this.getById(3039);
		// fill the layout slots in display order, null marks an empty slot
		items.add(headerItem);
		// These nulls exist only to keep later modules at their fixed positions. Removing one
		// moves everything after it up by one slot.
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(colorItem);
		items.add(numberItem);
		items.add(null);
		items.add(null);
		items.add(dateItem);
		items.add(timeItem);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(passwordItem);
		items.add(null);
		items.add(titleItem);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(subtitleItem);
		items.add(null);
		items.add(iconItem);
		items.add(separatorItem);
		items.add(captionItem);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(toggleItem);
		items.add(checkboxItem);
		items.add(null);
		items.add(null);
		items.add(radioItem);
		items.add(sliderItem);
		items.add(null);
		items.add(null);
		items.add(spinnerItem);
		items.add(textFieldItem);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(cardItem);
		items.add(cardTitleItem);
		items.add(null);
		items.add(null);
		// Only sectionStartItem decides whether this block is added. When it is present, all
		// twelve slots are added even if the other section or card fields are null, and those
		// nulls then read as empty slots. Card subtitle and footer appear only inside this block.
		if (sectionStartItem != null) {
			items.add(sectionStartItem);
			items.add(sectionTitleItem);
			items.add(null);
			items.add(null);
			items.add(sectionSubtitleItem);
			items.add(sectionFooterItem);
			items.add(null);
			items.add(null);
			items.add(cardSubtitleItem);
			items.add(cardFooterItem);
			items.add(null);
			items.add(null);
		}

		// These four empty slots are added whether or not the section block was added.
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(tagItem);
		items.add(badgeItem);
		items.add(null);
		items.add(null);
		// The panel block adds eight slots only when panelItem is non-null.
		if (panelItem != null) {
			items.add(panelItem);
			items.add(panelTitleItem);
			items.add(null);
			items.add(null);
			items.add(panelSubtitleItem);
			items.add(panelFooterItem);
			items.add(null);
			items.add(null);
		}
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(progressItem);
		items.add(imageItem);
		items.add(null);
		items.add(null);

		// The button block adds twelve slots, including link, list, menu, video and audio, only
		// when buttonItem is non-null.
		if (buttonItem != null) {
			items.add(buttonItem);
			items.add(linkItem);
			items.add(null);
			items.add(null);
			items.add(listItem);
			items.add(menuItem);
			items.add(null);
			items.add(null);
			items.add(videoItem);
			items.add(audioItem);
			items.add(null);
			items.add(null);
		}

		// The trailing action and close modules, with their padding, are always appended last.
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(actionItem);
		items.add(closeItem);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
		items.add(null);
	}
}
