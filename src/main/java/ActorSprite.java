/*
 * Runs one actor's timed cycle and draws it. queueMove or setPendingMove fills pendingActions and
 * calls setMode(1); update then waits until elapsed reaches cookTime, calls setMode(4) and moves
 * pendingActions into effects by per-kind rules. takePendingMove hands a copy of effects back out
 * and calls setMode(0). paint draws the actor, blinking overlays, a progress arrow in state 1 and
 * the finished effects in state 4. cookTime comes from LevelData.cookTimes by kind and step, so
 * step must be at least 1 whenever resetFrame or setRushing runs.
 */
import javax.microedition.lcdui.Graphics;

public class ActorSprite extends Actor
{
  /**
   * Output queue: filled from pendingActions when the wait ends, drawn in state 4 and emptied by
   * takePendingMove.
   */
  ActionQueue effects;
  /**
   * Wait length, compared against elapsed; zero (see setRushing) makes the next update in state 1
   * finish at once and hides the progress arrow.
   */
  private int cookTime;
  private ActionQueue pendingActions;

  public ActorSprite() {
    effects = new ActionQueue();
    pendingActions = new ActionQueue();
  }

  public void start( int index )
  {
    super.start( index );
    step = 0;
    // Both queues and elapsed are cleared so a reused actor carries no earlier work.
    clearActions();
  }

  public void resetFrame()
  {
    super.resetFrame();
    // step counts from 1, so entry step - 1 is read; with step 0 the index would be -1 and throw.
    cookTime = LevelData.cookTimes[kind][step - 1];
  }

  public final void paint( Graphics g, int x, int y, boolean flip )
  {
    // In state 4 the base image ignores flip.
    if ( state == 4 )
    {
      super.paint( g, x, y, false );
    }
    else
    {
      super.paint( g, x, y, flip );
    }
    if ( animation != null )
    {
      // Centre of the sprite's bounds relative to the draw position; the arrow and progress bar
      // are drawn there.
      int anchorX = x - sprite.bounds[0]
          + sprite.bounds[2] / 2;
      int anchorY = y - sprite.bounds[1]
          + sprite.bounds[3] / 2;
      int idx = step - 1;
      int frameIdx = getFrameIndex();
      Frame attach = Effects.load( Actor.frameTable[kind][idx] );
      short offX = attach.getAnchor( frameIdx + 2, 2 );
      short offY = attach.getAnchor( frameIdx + 2, 3 );
      if ( state == 4 )
      {
        // Blinks until elapsed reaches 900: shown when elapsed % 300 exceeds 100, e.g. 250 shows
        // and 350 hides; steady from 900 on.
        if ( elapsed >= 900 || elapsed % 300 > 100 )
        {
          effects.paintBackground( g, x + offX, y + offY );
          effects.paintForeground( g, x + offX, y + offY );
        }
      }
      if ( kind == 7 )
      {
        Frame overlay = Effects.load( 655400 );
        // At full alpha the overlay is always drawn; otherwise it shows only during the first 250
        // ms of each 500 ms of wall-clock time.
        if ( alpha == 255 )
        {
          overlay.draw( g, x, y );
        }
        else if ( Math.abs( System.currentTimeMillis() ) % 500L < 250L )
        {
          overlay.draw( g, x, y );
        }
      }
      else if ( kind == 6 )
      {
        Frame overlay = Effects.load( 655402 );
        if ( alpha == 255 || Math.abs( System.currentTimeMillis() ) % 500L < 250L )
        {
          overlay.draw( g, x, y );
        }
      }
      if ( state == 1 && getCookProgress() >= 0 )
      {
        Frame arrow;
        // Types 1, 9 and 10 switch arrows around step 5 (below, equal, above); the rest switch at
        // steps 1 and 2.
        if ( getType() == 1 || getType() == 9 || getType() == 10 )
        {
          if ( step < 5 )
          {
            arrow = Effects.load( 327768 );
          }
          else if ( step == 5 )
          {
            arrow = Effects.load( 327774 );
          }
          else
          {
            arrow = Effects.load( 327783 );
          }
        }
        else if ( step == 1 )
        {
          arrow = Effects.load( 327768 );
        }
        else if ( step == 2 )
        {
          arrow = Effects.load( 327774 );
        }
        else
        {
          arrow = Effects.load( 327783 );
        }
        arrow.setAnimation( 0, -1, false );
        arrow.drawAnimated( g, anchorX, anchorY, elapsed );
        // Progress is passed in thousandths of the wait.
        pendingActions.paintProgress( g, anchorX, anchorY,
                                           getCookProgress() );
      }
      if ( state == 4 && isSelected() )
      {
        GameScreen.cursorSprite.draw( g, x + offX,
                                      y + offY - effects.getHeight() );
      }
    }
  }

  public int update( int dt )
  {
    super.update( dt );
    // Type 8 replays animation 0 whenever it sits on frame 0 or has ended.
    if ( getType() == 8 )
    {
      int frameId = animation.currentFrame;
      if ( frameId == 0 )
      {
        animation.setAnimation( 0, 1, false );
      }
      else if ( animation.isDone() )
      {
        animation.setAnimation( 0, 1, false );
      }
    }
    switch ( getState() )
    {
      case 1:
        // When the wait is over the pending work becomes effects: kinds 0 and 3 copy it
        // unconditionally, the other listed kinds only when isReady, and every listed kind then
        // empties pendingActions; unlisted kinds change mode but keep it.
        if ( elapsed >= cookTime )
        {
          setMode( 4 );
          switch ( kind )
          {
            case 0:
              effects.copyFrom( pendingActions );
              // Kind 0 records step - 1 as the modifier, while kinds 3, 6 and 7 set 1 only past
              // step 2.
              effects.setModifier( step - 1 );
              pendingActions.clear();
              break;
            case 1:
            case 2:
            case 9:
            case 10:
              if ( pendingActions.isReady() )
              {
                effects.copyFrom( pendingActions );
              }
              pendingActions.clear();
              break;
            case 3:
              effects.copyFrom( pendingActions );
              if ( step > 2 )
              {
                effects.setModifier( 1 );
              }
              pendingActions.clear();
              break;
            case 6:
            case 7:
              if ( pendingActions.isReady() )
              {
                effects.copyFrom( pendingActions );
                if ( step > 2 )
                {
                  effects.setModifier( 1 );
                }
              }
              pendingActions.clear();
              break;
          }
        }
        break;
      case 4:
        // Static call, not tied to this actor's queues.
        ActionQueue.tickAll( dt );
    }
    return 0;
  }

  public final void queueMove( int dir )
  {
    // Accepted only in state 0; any earlier pending work is replaced by this single direction.
    if ( getState() == 0 )
    {
      pendingActions.clear();
      pendingActions.add( dir );
      setMode( 1 );
    }
  }

  public final ActionQueue takePendingMove()
  {
    // A copy is returned so the caller keeps the result after effects is cleared; null outside
    // state 4.
    if ( getState() == 4 )
    {
      setMode( 0 );
      ActionQueue result = new ActionQueue();
      result.copyFrom( effects );
      effects.clear();
      return result;
    }
    return null;
  }

  public final boolean setPendingMove( ActionQueue action )
  {
    // Unlike queueMove this ignores the current state and always reports true; a null action
    // leaves the queue empty.
    setMode( 1 );
    pendingActions.clear();
    if ( action != null )
    {
      pendingActions.copyFrom( action );
    }
    return true;
  }

  private int getCookProgress()
  {
    if ( getState() == 1 && cookTime > 0 )
    {
      // Thousandths of the wait, e.g. elapsed 1500 of cookTime 3000 gives 500; -1 outside state 1
      // or with no wait.
      return elapsed * 1000 / cookTime;
    }
    return -1;
  }

  public void onNotify( int msg )
  {
  }

  public final void clearActions()
  {
    pendingActions.clear();
    effects.clear();
    elapsed = 0;
  }

  public final void setRushing( boolean enable )
  {
    // Rushing drops the wait to zero; turning it off restores the table value for the current kind
    // and step.
    cookTime = enable ? 0 : LevelData.cookTimes[kind][step - 1];
  }

  public final void playUse()
  {
    animation.setAnimation( 1, 1, true );
  }
}
