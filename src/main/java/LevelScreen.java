/*
 * Plays a scripted sequence from one row of LevelData.scripts, picked by loadLevel matching the
 * row's first value. From column 1 the row holds entries of two slots, or three for type 0;
 * colIndex points at the current entry and prepareStage sets each one up. Dialog entries (1 to 6)
 * show a Cursor built from the next slot, types 3, 4 and 6 also slide a backdrop image up, and
 * type 0 on the first or last row scrolls a strip of frames, pausing at each multiple of 1000 to
 * show a text menu. update returns -1 while running and -2 when done; handleKey mostly sets flags
 * that the next update acts on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LevelScreen
{
  /**
   * Set when an entry is prepared or the strip scrolls; the next update on an edge row refreshes
   * the soft keys and clears it.
   */
  private boolean busy = false;
  private int rowIndex = 0;
  
  private int colIndex = 0;
  /**
   * Set by key input or by update's own wait loop; update performs the actual step.
   */
  private boolean advanceRequested = false;
  /**
   * Ends the scrolling sequence; advance clears it and drops the loaded images.
   */
  private boolean finished = false;
  private Cursor dialog;
  private int panelHeight;
  
  private boolean hardMode;
  /**
   * Scroll position in thousandths of a slot; each whole 1000 is a stop where the text menu
   * appears.
   */
  private int progress;
  /**
   * Stops already passed on an edge row; picks which text slot the menu shows.
   */
  private int stepCount;
  private Widget menu;
  /**
   * Height left below the strip, computed in paint and used by update to size the menu.
   */
  private int menuY;
  /**
   * True while the strip scrolls, false while a stop's menu is showing.
   */
  private boolean canMove;
  private String message;
  /**
   * 0 for level 0, 2 otherwise, 1 once a type 5 entry is prepared; phase 1 gets the dark gradient
   * background.
   */
  private int phase;
  /**
   * Backdrop slide clock: -1 means not started, otherwise it counts up to a cap of 2000.
   */
  private int timer;
  /**
   * Extra linger after a special tile's last entry, capped at 1000.
   */
  private int waitTicks;
  private Frame overlayImage;
  private Frame tileImage;
  private Frame floorImage;
  private Frame barImage;
  private Frame endImage;
  private Frame[] frames;
  private Frame baseImage;
  private Frame leftEdgeImage;
  private Frame rightEdgeImage;
  public static boolean active = false;

  public final void paint( Graphics g )
  {
    int w = Device.getWidth();
    int h = Device.getHeight();
    if ( isSpecialTile() )
    {
      Widget.fillGradient( g, 0, 0, w, h, 0xED9060, 0xF2B181, 1 );
      int baseHeight = baseImage.bounds[3];
      // The image rises by its own height over the first 1000 of timer, e.g. height 80 at timer
      // 500 sits 40 below its resting y of h.
      int offset = timer * baseHeight / 1000;
      offset = h + baseHeight - Math.min( offset, baseHeight );
      baseImage.draw( g, w >> 1, offset );
      // Edge images exist only when the screen is wider than the backdrop; they are tiled outward
      // from both sides of it.
      if ( leftEdgeImage != null )
      {
        for ( int cx = ( w >> 1 ) - ( baseImage.bounds[2] >> 1 ); cx >= 0; cx -= leftEdgeImage.bounds[2] )
        {
          leftEdgeImage.draw( g, cx, offset );
        }
        for ( int cx = ( w >> 1 ) + ( baseImage.bounds[2] >> 1 ); cx <= Device.getWidth(); cx += rightEdgeImage.bounds[2] )
        {
          rightEdgeImage.draw( g, cx, offset );
        }
      }
    }
    else if ( phase == 1 )
    {
      Widget.fillGradient( g, 0, 0, w, h, 0x7C3F1C, 0x431800, 1 );
    }
    if ( LevelData.scripts[rowIndex][colIndex] == 0 )
    {
      if ( isEdgeStage() )
      {
        // Images load once per sequence, keyed on overlayImage; advance nulls them to force a
        // reload.
        if ( overlayImage == null )
        {
          overlayImage = Effects.load( 1310730 );
          barImage = Effects.load( LevelData.scripts[rowIndex][colIndex + 1] );
          floorImage = Effects.load( 1310729 );
          tileImage = Effects.load( 1441793 );
          endImage = Effects.load( 1376257 );
          // Each stop takes three slots after the row id, so a row of length 13 gives 4 frames.
          int visibleCount = (LevelData.scripts[rowIndex].length - 1) / 3;
          frames = new Frame[visibleCount];
          for ( int ii = 0; ii < visibleCount; ii++ )
          {
            frames[ii] = Effects.load( LevelData.scripts[rowIndex][colIndex + 1 + ii * 3] );
          }
        }
        Widget.paintBackground( g );
        g.setColor( 255, 255, 255 );
        g.fillRect( 0, 0, w, h - Device.getSoftKeyHeight() - floorImage.bounds[3] );
        int barWidth = barImage.bounds[2];
        int visibleCount = (LevelData.scripts[rowIndex].length - 1) / 3;
        // The first 1000 slides the first frame in from the right edge, then each further 1000
        // moves one frame width plus 10. E.g. w 240, barWidth 100: full offset 175, progress 500
        // gives 87, progress 1500 gives 175 + 110 * 500 / 1000 = 230.
        int offset = w - ( w / 2 - barWidth / 2 ) + 5;
        if ( progress <= 1000 )
        {
          offset = offset * progress / 1000;
        }
        else
        {
          offset += ( barWidth + 10 ) * ( progress - 1000 ) / 1000;
        }
        int baseOffset = 10;
        // Tall frames push the strip up so the top tile row starts off screen.
        if ( frames[0].bounds[3] + 2 * tileImage.bounds[3] >= h * 3 / 4 )
        {
          baseOffset = -tileImage.bounds[3];
        }
        // Tiles start at minus the offset modulo tile width so the pattern scrolls with the strip.
        for ( int cx = -(offset % tileImage.bounds[2]); cx < w; cx += tileImage.bounds[2] )
        {
          tileImage.draw( g, cx, baseOffset );
          tileImage.draw( g, cx, baseOffset + barImage.bounds[3] + tileImage.bounds[3] );
        }
        g.setColor( 207, 207, 207 );
        g.fillRect( 0, baseOffset + tileImage.bounds[3], w, barImage.bounds[3] );
        for ( int ii = 0; ii < visibleCount; ii++ )
        {
          int cx = w - offset + ii * ( barWidth + 10 );
          // Frames past the right edge end the loop; frames fully off the left are skipped.
          if ( cx >= w ) break;
          if ( cx + barWidth < 0 ) continue;
          frames[ii].draw( g, cx + 10, baseOffset + tileImage.bounds[3] );
          // The message loaded for the first row is printed over its third frame.
          if ( rowIndex == 0 && ii == 2 )
          {
            Widget.drawText( DCSweet.sharedResources, g, message, cx + 10 + 5, baseOffset + tileImage.bounds[3], 20 );
          }
        }
        // The marker crosses twice the screen width per stop, driven by the remainder of progress.
        int drawProgress = w * ( progress % 1000 ) / 1000;
        endImage.draw( g, drawProgress << 1, baseOffset );
        overlayImage.draw( g, drawProgress << 1, baseOffset );
        overlayImage.draw( g, 0, baseOffset );
        endImage.draw( g, w, baseOffset );
        panelHeight = barImage.bounds[3] + 2 * tileImage.bounds[3];
        int curY = baseOffset + panelHeight;
        // Space between the strip and the soft-key bar; the menu is drawn a quarter of it above
        // the strip's bottom, and menuY is then enlarged by half for update's menu sizing.
        menuY = h - Device.getSoftKeyHeight() - curY;
        int menuDrawY = curY - menuY / 4;
        menuY += menuY / 2;
        for ( int cx = 0; cx < w; cx += floorImage.bounds[2] )
        {
          floorImage.draw( g, cx, h - Device.getSoftKeyHeight() - floorImage.bounds[3] );
        }
        if ( menu != null ) menu.paint( g, 0, menuDrawY );
      }
    }
    else if ( dialog != null )
    {
      dialog.paint( g );
    }
  }

  public final int update( int t )
  {
    if ( menu != null ) menu.update( t );
    int script = LevelData.scripts[rowIndex][colIndex];

    boolean isDialog = script == 1 || script == 5 || script == 4 || script == 2 || script == 3 || script == 6;

    // Once started, timer keeps advancing up to its cap of 2000.
    if ( timer >= 0 )
    {
      timer = Math.min( timer + t, 2000 );
    }

    if ( isDialog )
    {
      // The dialog is built on the first update of its entry: type 6 places it at half the usual
      // height, type 2 uses style 4 or 5 by hardMode, type 3 style 2, the rest 1.
      if ( dialog == null )
      {
        int dx = Device.getWidth() * 7 / 10;
        int dy = Device.getHeight() >> 1;
        int space = Device.getHeight() / 12;
        if ( isMarkerTile() )
        {
          dialog = new Cursor( dx, dy / 2, 0, space, LevelData.scripts[rowIndex][colIndex + 1], 0 );
        }
        else
        {
          int type = 1;
          if ( script == 2 )
          {
            if ( hardMode )
            {
              type = 4;
            }
            else
            {
              type = 5;
            }
          }
          else if ( script == 3 )
          {
            type = 2;
          }
          dialog = new Cursor( dx, dy, 0, space, LevelData.scripts[rowIndex][colIndex + 1], type );
        }
      }
      else if ( timer == -1 || timer == 2000 )
      {
        dialog.update( t );
        // On the row's last entry only soft key 1 is offered, and only once the dialog is in state
        // 2; otherwise keys 12 and 14.
        boolean isLast = colIndex + getStepLength( rowIndex, colIndex ) >= LevelData.scripts[rowIndex].length;
        Device.clearSoftKeys();
        if ( isLast )
        {
          if ( dialog.getState() == 2 ) Device.setSoftKey( 1, 0 );
        }
        else
        {
          Device.setSoftKey( 12, 0 );
          Device.setSoftKey( 14, 0 );
        }
      }
    }
    else if ( script == 0 && isEdgeStage() )
    {
      if ( canMove )
      {
        // finished makes update report -2 at once.
        if ( finished ) return -2;
        busy = true;
        // crossing a multiple of 1000 snaps to it and shows the step's text
        if ( progress % 1000 > ( progress + t ) % 1000 )
        {
          progress += t;
          // E.g. progress 980 plus t 40 becomes 1020, snaps to 1000 and scrolling stops.
          progress = progress / 1000 * 1000;
          canMove = false;
          menu = new Widget();
          menu.configure( 1, 3, 3 );
          menu.setType( 2 );
          menu.font = DCSweet.sharedResources;
          menu.lineHeight = Widget.getLineHeight( DCSweet.sharedResources );
          // The text id is the third slot of the current stop's three-slot group.
          menu.setItem( 0, 1, Device.getString( LevelData.scripts[rowIndex][colIndex + 2 + 3 * stepCount] ), (Image[]) null, -1 );
          menu.pack( Device.getWidth(), menuY - 10, false );
          menu.show();
        }
        else
        {
          progress += t;
        }
      }
    }
    if ( busy && isEdgeStage() )
    {
      Device.clearSoftKeys();
      // Keys are offered only while no linger has started.
      if ( waitTicks == 0 )
      {
        Device.setSoftKey( 12, 0 );
        Device.setSoftKey( 14, 0 );
      }
      busy = false;
    }
    if ( advanceRequested )
    {
      if ( ( isDialog ) && dialog != null )
      {
        dialog.close();
        // Closing may take several updates; advanceRequested stays set, so the step is retried
        // until the dialog reaches state 0.
        if ( dialog.getState() != 0 ) return -1;
      }
      advanceRequested = false;

      int step = getStepLength( rowIndex, colIndex );
      // Moves on when a next entry exists and is not type 0.
      if ( colIndex + step < LevelData.scripts[rowIndex].length
           && LevelData.scripts[rowIndex][colIndex + step] != 0
           && !finished )
      {
        colIndex += step;
        prepareStage();
        return -1;
      }
      // On an edge row a step means the next stop: scrolling resumes, or after the last stop the
      // sequence ends.
      if ( ( colIndex + step < LevelData.scripts[rowIndex].length ) && isEdgeStage() )
      {
        stepCount++;
        int visibleCount = (LevelData.scripts[rowIndex].length - 1) / 3;
        if ( stepCount == visibleCount )
        {
          finished = true;
          return -2;
        }
        canMove = true;
        menu = null;
        return -1;
      }
      // A special tile at row end lingers up to 1000 by re-arming the request each update before
      // returning -2.
      if ( isSpecialTile() && waitTicks < 1000 )
      {
        waitTicks = Math.min( waitTicks + t, 1000 );
        advanceRequested = true;
        return -1;
      }
      return -2;
    }
    return -1;
  }

  public final void handleKey( int keyCode, int eventType )
  {
    if ( menu != null ) menu.handleKey( keyCode, eventType );
    if ( eventType == 3 )
    {
      // Key 14 with event 3 also ends the sequence; every event 3 requests a step.
      if ( keyCode == 14 ) finished = true;
      advanceRequested = true;
      busy = false;
      return;
    }
    if ( ( eventType == 0 ) && ( Device.mapKey( keyCode ) == 53 ) )
    {
      advanceRequested = true;
      return;
    }
    if ( ( eventType == 0 ) || ( eventType == 1 ) )
    {
      int key = Device.mapKey( keyCode );
      // Mapped keys 56 and 50 go to an open dialog and stop here.
      if ( dialog != null
           && ( key == 56 || key == 50 ) )
      {
        dialog.keyEvent( keyCode, eventType );
        return;
      }
      if ( eventType == 0 && !canMove && key == 53 )
      {
        advanceRequested = true;
      }
    }
  }

  private void prepareStage()
  {
    advanceRequested = false;
    busy = true;
    dialog = null;
    // The slide restarts only when no timer is running; the backdrop is chosen once and kept until
    // advance clears it.
    if ( isSpecialTile() && timer == -1 )
    {
      timer = 0;
      if ( baseImage == null )
      {
        if ( isMarkerTile() )
        {
          baseImage = Effects.load( 786446 );
        }
        else
        {
          baseImage = Effects.load( 851972 );
        }
        if ( Device.getWidth() > baseImage.bounds[2] )
        {
          leftEdgeImage = Effects.load( 1507335 );
          rightEdgeImage = Effects.load( 1507336 );
        }
      }
    }
    if ( LevelData.scripts[rowIndex][colIndex] == 5 )
    {
      phase = 1;
    }
  }

  public final boolean loadLevel( int id )
  {
    // id 36 is refused outright.
    if ( id == 36 ) return false;
    hardMode = false;
    advanceRequested = false;
    busy = true;
    progress = 0;
    canMove = true;
    stepCount = 0;

    menu = null;
    timer = -1;
    waitTicks = 0;

    if ( id == 0 || id == 36 )
    {
      phase = 0;
    }
    else
    {
      phase = 2;
    }
    // Rows are matched on slot 0; the first match wins, and false means no row has the id.
    for ( int i = 0; i < LevelData.scripts.length; i++ )
    {
      if ( id == LevelData.scripts[i][0] )
      {
        if ( i == 0 ) message = Device.getString( 181 );
        rowIndex = i;
        colIndex = 1;
        prepareStage();
        return true;
      }
    }
    return false;
  }

  public final boolean advance()
  {
    // Finishing clears the flag and drops every image so the next sequence reloads them; false
    // tells the caller nothing follows.
    if ( finished )
    {
      finished = false;
      rightEdgeImage = null;
      leftEdgeImage = null;
      baseImage = null;
      frames = null;
      floorImage = null;
      barImage = null;
      endImage = null;
      overlayImage = null;
      return false;
    }
    // At the row's end an edge row still scrolling reports true; anything else releases the images
    // and reports false.
    if ( colIndex + getStepLength( rowIndex, colIndex ) >= LevelData.scripts[rowIndex].length )
    {
      if ( !isEdgeStage() || !canMove )
      {
        rightEdgeImage = null;
        leftEdgeImage = null;
        baseImage = null;
        frames = null;
        floorImage = null;
        barImage = null;
        endImage = null;
        overlayImage = null;
        return false;
      }
      return true;
    }
    colIndex += getStepLength( rowIndex, colIndex );
    prepareStage();
    return true;
  }

  public final int getColIndex()
  {
    return colIndex;
  }

  // script entries of type 0 span three slots, all others two
  private static int getStepLength( int r, int c )
  {
    if ( LevelData.scripts[r][c] == 0 ) return 3;
    return 2;
  }

  private boolean isSpecialTile()
  {
    if ( LevelData.scripts[rowIndex][colIndex] != 4
         && LevelData.scripts[rowIndex][colIndex] != 3
         && LevelData.scripts[rowIndex][colIndex] != 6 ) return false;
    return true;
  }

  private boolean isMarkerTile()
  {
    return LevelData.scripts[rowIndex][colIndex] == 6;
  }

  public final void enableHardMode()
  {
    hardMode = true;
  }

  private boolean isEdgeStage()
  {
    // Only the first and last rows are edge rows.
    return rowIndex == 0
           || rowIndex == LevelData.scripts.length - 1;
  }
}
