/*
 * Key test that passes when a string key's value is one of a given set of allowed strings, and can
 * also put a passing or failing value into a value map for that key. The factories choose whether
 * the inherited enabled handling is used.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Key test for string based keys.
 */
public class StrKeyTest extends BasicKeyTest {

   private Set<String> values;

   public StrKeyTest(String pId, boolean pUseEnabled, String ... pValues) {
      super(pId, pUseEnabled);
      // Duplicates collapse, and set order is not fixed, so the value picked in setValue may be
      // any member.
      this.values = Sets.newHashSet(pValues);
   }

   public static StrKeyTest ignoreEnabled(StrKey pKey, String ...  pValues) {
      return new StrKeyTest(pKey.getId(), false, pValues);
   }

   public static StrKeyTest create(StrKey pKey, String ... pValues) {
      return new StrKeyTest(pKey.getId(), true, pValues);
   }
   
   /** 
    * @{inheritDoc}
    */
   @Override
   protected boolean disabled() {
      return false;
   }

   /** 
    * @{inheritDoc}
    */
   @Override
   protected boolean test(ValueMap pValueMap, Key<?> pKey) {
      return this.values.contains(pValueMap.getValue(pKey));
   }

   /** 
    * @{inheritDoc}
    */
   @Override
   protected void setValue(ValueMap pValueMap, Key<?> pKey, boolean pValid) {
      if (pValid) {
         // Any member passes; with no values given, next() throws NoSuchElementException.
         pValueMap.putValue(pKey, values.iterator().next());
      }
      else if (pKey instanceof ChoiceKey) {
         // Find a invalid value and set it.
         ChoiceKey choiceKey = (ChoiceKey)pKey;
         if (!choiceKey.isChoiceEditable()) {
            String invalidValue = null;
            // Keeps the last choice outside the set; if every choice is allowed, nothing is
            // written.
            for (Choice choice : choiceKey.getChoices(pValueMap)) {
               if (!values.contains(choice.getValue())) {
                  invalidValue = choice.getValue();
               }
            }
            if (invalidValue != null) {
               pValueMap.putValue(choiceKey, invalidValue);
            }
         }
      }
   }
}
