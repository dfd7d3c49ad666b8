package com.cysalix.rflow.core.common.keyvalue;

public class RadioButtonKey extends ChoiceKey {

   public static final String ORIENTATION_X = "x";
   public static final String ORIENTATION_Y = "y";

   private String orientation;

   public static RadioButtonKey.Builder<?> builder(String pId, String pDefaultValue) {
      return new RadioButtonKey.Builder2(pId, pDefaultValue);
   }

   public RadioButtonKey(RadioButtonKey.Builder<?> pBuilder) {
      super(pBuilder);
      this.orientation = pBuilder.orientation;
   }

   /**
    * Returns {@link #ORIENTATION_X} (default) if the sub elements are shown next to each other
    * (buttons shown in a row),
    * Returns {@link #ORIENTATION_Y} if the sub elements are shown one under the other
    * (buttons shown in a column)
    *
    * @return the orientation of the radio buttons
    */
   public String getOrientation() {
      // A null or empty orientation means a row; any other text is returned as is, without
      // checking it is x or y.
      if (this.orientation == null || orientation.isEmpty()) {
         return ORIENTATION_X;
      }
      else {
         return orientation;
      }
   }

   public static abstract class Builder<T extends RadioButtonKey.Builder<T>> extends ChoiceKey.Builder<T> {

      private String orientation;

      public Builder(String pId, String pDefaultValue) {
         super(pId, pDefaultValue);
      }

      /**
       * Not checked here; an unknown string reaches callers unchanged from getOrientation.
       */
      public T setOrientation(String pOrientation) {
         orientation = pOrientation;
         return self();
      }

      @Override
      public RadioButtonKey build() {
         return new RadioButtonKey(this);
      }
   }

   /**
    * Concrete builder behind builder(); subclasses extend Builder with their own self type
    * instead.
    */
   private static class Builder2 extends RadioButtonKey.Builder<Builder2> {

      public Builder2(String pId, String pDefaultValue) {
         super(pId, pDefaultValue);
      }

      @Override
      protected Builder2 self() {
         return this;
      }
   }
}
