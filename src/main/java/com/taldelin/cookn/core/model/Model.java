/*
 * A marker interface with no members, implemented by model classes such as Recipe, Menu, Theme and
 * PinterestBoardList.
 */
package com.taldelin.cookn.core.model;

public interface Model {
}
