/*
 * A message with a countdown life that starts at 70 unless given; each restLife call lowers it by
 * one.
 */
package com.lordalin.trucolite.model;

public class LiveMessage extends Message {
   private Long life = 70L;

   public LiveMessage(String word) {
      super(word);
   }

   public LiveMessage(String word, Long life) {
      super(word);
      this.life = life;
   }

   public Long getLife() {
      return life;
   }

   public void setLife(Long life) {
      this.life = life;
   }

   public void restLife() {
      this.life = life - 1L;
   }

}
