/*
 * Bundles a recipe with its chapter and its cookbook Content into one unit that cannot be changed.
 */
package com.taldelin.cookn.sync.model;

import com.taldelin.cookn.core.model.Content;
import com.taldelin.cookn.core.model.Recipe;

public class RecipeSyncUnit {

   private final Recipe recipe;
   private final Content chapter;
   private final Content cookBook;

   /**
    * Takes the cookbook, chapter and recipe in that order, which is the reverse of the field
    * order; no argument is checked for null.
    */
   public RecipeSyncUnit(Content cookBook, Content chapter, Recipe recipe) {
      this.recipe = recipe;
      this.chapter = chapter;
      this.cookBook = cookBook;
   }

   public Recipe getRecipe() {
      return recipe;
   }

   public Content getChapter() {
      return chapter;
   }

   public Content getCookBook() {
      return cookBook;
   }

}
