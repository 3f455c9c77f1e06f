/*
 * Holds a mutable byte array and replaces the first occurrence of one byte pattern with another,
 * growing or shrinking the array as needed.
 */
package unnamed;

public final class ByteSequence {
   public byte[] data;

   public ByteSequence() {}

   public ByteSequence(byte[] source, int offset, int length) {
      // The buffer is one byte longer than the copied range; that trailing zero stays part of data
      // and is searched too.
      this.data = new byte[length + 1];
      System.arraycopy(source, offset, this.data, 0, length);
   }

   /**
    * The replacement comes first and the pattern to find second. Nothing changes when the pattern
    * is absent.
    */
   public final void replace(byte[] replacement, byte[] pattern) {
      int index;
      if((index = this.indexOf(pattern, 0)) != -1) {
         // For 10 bytes, a 2-byte pattern and a 3-byte replacement, the result holds 11 bytes.
         byte[] result = new byte[this.data.length - pattern.length + replacement.length];
         System.arraycopy(this.data, 0, result, 0, index);
         System.arraycopy(replacement, 0, result, index, replacement.length);
         System.arraycopy(this.data, index + pattern.length, result, index + replacement.length, result.length - (index + replacement.length));
         this.data = result;
      }

   }

   private int indexOf(byte[] pattern, int from) {
      int matched = 0;

      int pos;
      for(pos = from; pos < this.data.length; ++pos) {
         // An empty pattern makes this index out of range whenever data is non-empty.
         if(this.data[pos] == pattern[matched]) {
            if(++matched >= pattern.length) {
               break;
            }
         } else {
            // resume one byte after the start of the partial match
            pos -= matched;
            matched = 0;
         }
      }

      int result;
      if(pos >= this.data.length) {
         result = -1;
      } else {
         // pos stops on the last matched byte; for data "aab" and pattern "ab" it stops at 2,
         // giving 1.
         result = pos - (pattern.length - 1);
      }

      return result;
   }
}
