/*
 * Runs a three-choice quiz for one entry of LevelData.quizzes. Phase 0 shows an opening message;
 * when the base screen's handleTick reports 2 it opens a box with the question panel (phase 1),
 * then on the next 2 shows one of two messages depending on whether selection matches the answer
 * slot (phase 2). Up and down keys cycle selection through 0 to 2 and mirror it in
 * Widget.selectedIndex; confirming in phase 2 sets timeout and choice for the base screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen
    extends BaseScreen
{
  private Widget hintPanel;
  private int selection;
  private int levelIndex;
  private int phase;

  public StageScreen( int idx )
  {
    super( 2 );
    System.out.println( new StringBuffer().append( "level " ).append( idx ).toString() );
    levelIndex = idx;
    phase = 0;
    startEncounter( 258 );
    hintPanel = new Widget();
    hintPanel.configure( 1, 1, 2 );
    hintPanel.setType( 2 );
    hintPanel.setStyles( null, DCSweet.sharedResources, DCSweet.sharedStyle );
    hintPanel.setItem( 0, 1, Device.getString( LevelData.quizzes[levelIndex][0] ), (Image[]) null, -1 );
    hintPanel.pack( ( Device.getWidth() << 3 ) / 10, ( Device.getHeight() << 3 ) / 10, false );
    // Highlighting starts on the first choice, matching selection's default of 0.
    Widget.selectedIndex = 0;
  }

  public final void paint( Graphics g )
  {
    super.paint( g );
    if ( phase != 1 ) return;
    // The panel is drawn only in phase 1 once the cursor is in state 2.
    if ( cursor.getState() != 2 ) return;
    Device.getWidth();
    Device.getHeight();
    hintPanel.paint( g, contentLeft, contentTop );
  }

  private void startEncounter( int messageId )
  {
    int x = Device.getWidth() * 7 / 10;
    int y = Device.getHeight() >> 1;
    int space = Device.getHeight() / 12;
    cursor = new Cursor( x, y, 0, space, messageId, 3 );
    cursor.start();
  }

  public final int handleTick( int dt )
  {
    int result;
    // Each report of 2 moves one phase forward and is replaced by -1; in phase 2 it passes
    // through.
    if ( ( result = super.handleTick( dt ) ) == 2 && phase != 2 )
    {
      if ( phase == 0 )
      {
        openBox( ( Device.getWidth() << 3 ) / 10, ( Device.getHeight() << 3 ) / 10 - Device.getSoftKeyHeight() );
      }
      else
      {
        if ( isCorrectChoice() )
        {
          startEncounter( 139 );
        }
        else
        {
          startEncounter( 140 );
        }
      }
      result = -1;
      phase++;
    }
    if ( phase == 1 )
    {
      hintPanel.update( dt );
    }
    return result;
  }

  private boolean isCorrectChoice()
  {
    // The second quiz value is the index of the right choice.
    if ( selection == LevelData.quizzes[levelIndex][1] ) return true;
    return false;
  }

  public final void handleKey( int keyCode, int eventType )
  {
    super.handleKey( keyCode, eventType );
    if ( cursor.getState() != 2 ) return;
    cursor.keyEvent( keyCode, eventType );
    boolean select = ( ( eventType == 0 ) && ( Device.mapKey( keyCode ) == 53 ) );
    // Key 1 with event 3, or a mapped 53 press, confirms: in phase 2 it hands the outcome to the
    // base screen, choice 0 for right and 1 for wrong; otherwise it closes the current message.
    if ( ( ( keyCode == 1 ) && ( eventType == 3 ) ) || select )
    {
      if ( phase == 2 )
      {
        timeout = 1000;
        choice = ( isCorrectChoice() ) ? 0 : 1;
      }
      else
      {
        cursor.close();
      }
    }

    if ( eventType == 0 )
    {
      switch ( Device.mapKey( keyCode ) )
      {
        case 50:
          selection--;
          // Wraps: 0 going up becomes 2, and 2 going down becomes 0.
          if ( selection < 0 ) selection = 2;
          Widget.selectedIndex = selection;
          break;
        case 56:
          selection++;
          if ( selection == 3 ) selection = 0;
          Widget.selectedIndex = selection;
      }
    }
    hintPanel.handleKey( keyCode, eventType );
  }

  public final void showSoftKeys()
  {
    Device.setSoftKey( 1, 0 );
  }
}
