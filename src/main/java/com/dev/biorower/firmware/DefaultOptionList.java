/*
 * Adds nothing to OptionList, so it starts with an empty entry list.
 */
package com.dev.biorower.firmware;

public class DefaultOptionList extends OptionList {
}
