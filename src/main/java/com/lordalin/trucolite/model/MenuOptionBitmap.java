/*
 * Pairs a menu action with the bitmap that draws it and a disabled flag. All three are set in the
 * constructor and can be replaced later through setters.
 */
package com.lordalin.trucolite.model;

import android.graphics.Bitmap;

import com.lordalin.trucolite.enums.MenuAction;

public class MenuOptionBitmap {

   private MenuAction menuAction;
   private Bitmap bitmap;
   /**
    * Only stored and returned here; nothing in this class checks it.
    */
   private boolean disabled;

   public MenuOptionBitmap(MenuAction menuAction, Bitmap bitmap, boolean disabled) {
      this.menuAction = menuAction;
      this.bitmap = bitmap;
      this.disabled = disabled;
   }

   public MenuAction getMenuAction() {
      return menuAction;
   }

   public void setMenuAction(MenuAction menuAction) {
      this.menuAction = menuAction;
   }

   public boolean isDisabled() {
      return disabled;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   public Bitmap getBitmap() {
      return bitmap;
   }

   public void setBitmap(Bitmap bitmap) {
      this.bitmap = bitmap;
   }

}
