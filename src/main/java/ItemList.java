/**
 * Keeps Actor references in a fixed-size array whose first count slots are in use. Insert, add and
 * remove shift the later entries so those slots stay packed and in order, and the array never
 * grows, so adding beyond capacity throws ArrayIndexOutOfBoundsException.
 */
public final class ItemList {
   public Actor[] items;
   public int count;

   public ItemList(int capacity) {
      this.items = new Actor[capacity];
   }

   public final Actor get(int index) {
      return this.items[index];
   }

   public final void insert(Actor actor, int index) {
      System.arraycopy(this.items, index, this.items, index + 1, this.count - index);
      this.items[index] = actor;
      ++this.count;
   }

   public final void add(Actor actor) {
      this.items[this.count++] = actor;
   }

   /**
    * Searching from the end removes only the last copy of a duplicate, compared by reference, and
    * nulls the freed slot.
    */
   public final boolean remove(Actor actor) {
      for(int i = this.count - 1; i >= 0; --i) {
         if (actor == this.items[i]) {
            System.arraycopy(this.items, i + 1, this.items, i, this.count - i - 1);
            --this.count;
            this.items[this.count] = null;
            return true;
         }
      }

      return false;
   }

   public final void clear() {
      int i = this.count;

      for(--i; i >= 0; --i) {
         this.items[i] = null;
      }

      this.count = 0;
   }
}
