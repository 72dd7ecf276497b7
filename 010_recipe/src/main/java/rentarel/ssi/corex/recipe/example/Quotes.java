/*
 * A recipe step that posts a quote by the chosen author as a status message and then pauses for
 * one second. Authors are a fixed set of shared instances looked up by name, and QUOTES maps each
 * one to its text. The registered property editor offers those keys as choices, and the
 * persistence delegate writes an author as a valueOf call, so decoding yields the shared instance
 * again.
 */
package rentarel.ssi.corex.recipe.example;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.PropertyEditorManager;
import java.beans.SimpleBeanInfo;
import java.util.HashMap;
import java.util.LinkedHashMap;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.beans.EnumPropertyEditor;
import rentarel.ssi.corex.recipe.AbstractStep;

public class Quotes extends AbstractStep {
   static final LinkedHashMap QUOTES = new LinkedHashMap();
   /**
    * Calling valueOf here first loads Author, whose static fields create all six instances, so the
    * lookup finds Lincoln rather than null.
    */
   static final Author DEFAULT = Author.valueOf( "Abraham Lincoln" );

   static{
      // LinkedHashMap keeps insertion order, so the editor lists authors in this order, Lincoln
      // first.
      QUOTES.put( DEFAULT, "When you have got an elephant by the hind legs and he is trying to run away it's best to let him run.  - Abraham Lincoln" );
      QUOTES.put( Author.valueOf( "Albert Einstein" ), "The important thing is not to stop questioning. Curiosity has its own reason for existing. One cannot help but be in awe when he contemplates the mysteries of eternity, of life, of the marvelous structure of reality. It is enough if one tries merely to comprehend a little of this mystery every day. Never lose a holy curiosity.  - Albert Einstein" );
      QUOTES.put( Author.valueOf( "Fyodor Dostoyevsky" ), "Neither man or nation can exist without a sublime idea.  - Fyodor Dostoyevsky" );
      QUOTES.put( Author.valueOf( "Sir Arthur Conan Doyle" ), "Skill is fine, and genius is splendid, but the right contacts are more valuable than either.  - Sir Arthur Conan Doyle" );
      QUOTES.put( Author.valueOf( "Mark Twain" ), "I have never let my schooling interfere with my education.  - Mark Twain" );
      QUOTES.put( Author.valueOf( "Jane Austen" ), "Where so many hours have been spent in convincing myself that I am right, is there not some reason to fear I may be wrong?  - Jane Austen" );

      // After this, PropertyEditorManager.findEditor(Author.class) returns a new
      // AuthorPropertyEditor.
      PropertyEditorManager.registerEditor( Author.class, AuthorPropertyEditor.class );
   }

   private Author author = DEFAULT;

   public Quotes() {
      this( "Quote" );
   }

   public Quotes( String name ) {
      super( name );
   }

   public void run() {
      // An author with no entry, including a null set through setAuthor, makes get return null,
      // and that null is what gets dispatched.
      Status.dispatchMessage( (String)QUOTES.get( author ) );
      try {Thread.sleep( 1000 );}
      catch( InterruptedException e ) {throw new RuntimeException( e );}
   }

   /**
    * Does nothing, so the one-second pause ends early only if the running thread is interrupted,
    * which run rethrows as a RuntimeException.
    */
   public void abort() {
   }

   public void setAuthor( Author author ) {
      Author oldAuthor = this.author;
      this.author = author;
      firePropertyChange( "author", oldAuthor, author );
   }

   public Author getAuthor() {
      return author;
   }

   public static class AuthorPropertyEditor extends EnumPropertyEditor {
      protected Object[] getValues() {
         return QUOTES.keySet().toArray();
      }
   }

   public static class AuthorPersistenceDelegate extends PersistenceDelegate {

      /**
       * Authors are shared instances, so only the very same
       * instance counts as a match.
       */
      protected boolean mutatesTo( Object oldAuthor, Object newAuthor ) {
         return (Author)oldAuthor == (Author)newAuthor;
      }

      protected Expression instantiate( Object oldAuthor, Encoder out ) {
         final Author author = (Author)oldAuthor;
         // Writes the author as a call to Author.valueOf with its name, because the constructor is
         // private; on decode that call returns the shared instance from ALL.
         return new Expression( author, Author.class, "valueOf", new Object[]{ author.getName() } );
      }
   }

   public static class AuthorBeanInfo extends SimpleBeanInfo {

      public BeanDescriptor getBeanDescriptor() {
         BeanDescriptor beanDescriptor = new BeanDescriptor( Author.class );
         // Encoder reads this attribute to pick the delegate; the Introspector finds this nested
         // class because its binary name is Author's binary name plus BeanInfo.
         beanDescriptor.setValue( "persistenceDelegate", new AuthorPersistenceDelegate() );
         return beanDescriptor;
      }

   }

   public static class Author {
      /**
       * ALL must be declared above the instances: each constructor puts itself into ALL, which
       * would still be null if it came after them.
       */
      private static final HashMap ALL = new HashMap();
      private static final Author LINCOLN = new Author( "Abraham Lincoln" );
      private static final Author EINSTEIN = new Author( "Albert Einstein" );
      private static final Author DOSTOYEVSKY = new Author( "Fyodor Dostoyevsky" );
      private static final Author DOYLE = new Author( "Sir Arthur Conan Doyle" );
      private static final Author TWAIN = new Author( "Mark Twain" );
      private static final Author AUSTEN = new Author( "Jane Austen" );


      private final String name;

      public static Author valueOf( String name ) {
         // Returns null for any name other than the six created below.
         return (Author)ALL.get( name );
      }

      private Author( String name ) {
         ALL.put( name, this );
         this.name = name;
      }

      public String toString() {
         return name;
      }

      public String getName() {
         return name;
      }
   }
}
