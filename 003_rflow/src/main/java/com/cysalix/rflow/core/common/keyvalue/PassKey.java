/*
 * String key for masked values, built through a self-typed builder so subclasses can extend the
 * chain of setter calls, while builder() returns the private concrete Builder2.
 */
package com.cysalix.rflow.core.common.keyvalue;

/**
 * Masked String key.
 */
public class PassKey extends StrKey {

   protected PassKey(PassKey.Builder<?> pBuilder) {
      super(pBuilder);
   }

   public static PassKey.Builder<?> builder(String pId, String pDefaultValue) {
      return new PassKey.Builder2(pId, pDefaultValue);
   }

   @Override
   public boolean isSearchable() {
      // Masked values are kept out of searches.
      return false;
   }

   public static abstract class Builder<T extends PassKey.Builder<T>> extends StrKey.Builder<T> {

      public Builder(String pId, String pDefaultValue) {
         super(pId, pDefaultValue);
      }

      @Override
      protected abstract T self();

      @Override
      public PassKey build() {
         return new PassKey(this);
      }
   }

   /**
    * Closes the self-type recursion by returning itself from self(), which lets builder() hand out
    * a usable instance of the abstract Builder.
    */
   private static class Builder2 extends PassKey.Builder<Builder2> {

      public Builder2(String pId, String pDefaultValue) {
         super(pId, pDefaultValue);
      }

      @Override
      protected Builder2 self() {
         return this;
      }
   }
}
