/*
 * Turns a whitespace-separated program string into an ordered Vector of FHRule objects, one rule
 * per action token. The first character of each token picks the action, and most actions read one
 * or two more tokens as arguments. A "?" token sets the condition state: a condition code, plus a
 * counter number and a compare value for counter and random conditions. Every later action is
 * stamped with that state. Names are turned into numbers through the Funhouse instance passed in.
 * A numeric argument written as "=name" becomes that counter's number with bit 0x40000000 set, the
 * same conversion intvar performs.
 */
import java.util.StringTokenizer;
import java.util.Vector;

class FHProg
{
  /**
   * FHRule objects in the order their action tokens appear in the program string.
   */
  public Vector	rules;
  /**
   * Both flags take the realtime argument at construction; this class does not change them
   * afterwards.
   */
  public boolean	enabled = false;
  public boolean	nextEnabled = false;

  /**
   * The R, U and F actions look up their next token here, so "N" gives IMG_NAME (0) and "S" gives
   * IMG_SYNC (5); a token not found gives -1 and is still stored.
   */
  public static final String IMG_ACTIONS = "NDRXYS";	// name, delta, rate, x offset, y offset, sync
  public static final int IMG_NAME = 0;
  public static final int IMG_DELTA = 1;
  public static final int IMG_RATE = 2;
  public static final int IMG_XOFF = 3;
  public static final int IMG_YOFF = 4;
  public static final int IMG_SYNC = 5;

  public static final String PUSH_ACTIONS = "NESW";	// up, right, down, left

  /**
   * Index 0 to 3 maps to a specific hit direction; 'A' is index 4 and falls to the default case,
   * keeping HIT_ANY.
   */
  public static final String HIT_DIR = "NSEWA";

  /**
   * A token missing its arguments throws NoSuchElementException, and a non-numeric literal throws
   * NumberFormatException. An empty program leaves rules empty.
   */
  public FHProg(String prog, boolean realtime, Funhouse fhw)
  {
    enabled = realtime;
    nextEnabled = realtime;
    rules = new Vector();
    // Default delimiters are space, tab, newline, carriage return and form feed, so a program may
    // span lines.
    StringTokenizer	st = new StringTokenizer(prog);
    int		i;
    int		a3;
    int		e = 0;
    int		c = 0;
    int		co = 0;
    // cond, co and e live outside the loop, so a condition and its counter and compare values
    // carry over to every later action. A bare "?" resets cond to ALWAYS but leaves co and e as
    // they were.
    int		cond = Funhouse.ALWAYS;
    while (st.hasMoreTokens())
    {
      String		tk = st.nextToken();
      // Only the first character selects the action, so any extra letters on an action token are
      // ignored.
      switch (tk.charAt(0))
      {
        case '?':
          if (tk.length() > 1)
          {
            // Only the second character is looked up. HIT_ANY is 'H', which also reads a
            // direction letter from the third character.
            cond = Funhouse.CONDITIONS.indexOf(tk.substring(1,2));
          }
          else
          {
            cond = Funhouse.ALWAYS;
          }
          switch (cond)
          {
            // A "?H" token needs that third character, or substring(2,3) throws. N, S, E and W
            // become HIT_NORTH to HIT_WEST, while 'A' leaves HIT_ANY.
            case Funhouse.HIT_ANY:
              // direction suffix; an unknown one is a bad condition, 'A' keeps HIT_ANY
              switch (HIT_DIR.indexOf(tk.substring(2,3)))
              {
                case -1:
                  cond = Funhouse.ALWAYS;
                  break;
                case 0:
                  cond = Funhouse.HIT_NORTH;
                  break;
                case 1:
                  cond = Funhouse.HIT_SOUTH;
                  break;
                case 2:
                  cond = Funhouse.HIT_EAST;
                  break;
                case 3:
                  cond = Funhouse.HIT_WEST;
                  break;
                default:
                  break;
              }
              break;
          }
          // An unknown letter leaves cond at ALWAYS, so the actions that follow run without a
          // condition; only a message is printed.
          if (cond == Funhouse.ALWAYS)
          {
            System.out.println("bad cond.");
          }
          // Counter conditions read two more tokens: a counter name into co, and a literal or
          // "=counter" compare value into e.
          switch (cond)
          {
            case Funhouse.COUNT_EQ:
            case Funhouse.COUNT_LT:
            case Funhouse.COUNT_GT:
              co = fhw.getCounterNum(st.nextToken());
              tk = st.nextToken();
              if (tk.charAt(0) == '=')
              {
                // Bit 0x40000000 marks the value as a counter number rather than a literal;
                // counter 3 gives 0x40000003 (1073741827).
                e=0x40000000 | fhw.getCounterNum(tk.substring(1));
              }
              else
              {
                e = Integer.parseInt(tk);
              }
              break;
          }
          // A random condition reads only the compare value. It takes the next value of the shared
          // static randID as co, so each random condition parsed gets its own id.
          switch (cond)
          {
            case Funhouse.RANDOM_LT:
              tk = st.nextToken();
              if (tk.charAt(0) == '=')
              {
                e=0x40000000 | fhw.getCounterNum(tk.substring(1));
              }
              else
              {
                e = Integer.parseInt(tk);
              }
              co = Funhouse.randID++;
              break;
          }
          break;
        // Enable reads a program name (arg1) and a value or counter reference (arg2).
        case 'E':
          c = fhw.getProgNum(st.nextToken());
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.ENABLE, c, i));
          break;
        // Set reads a counter name (arg1) and the value to store (arg2).
        case 'S':
          c = fhw.getCounterNum(st.nextToken());
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
            i=Integer.parseInt(tk);
          rules.addElement(new FHRule(cond, co, e, Funhouse.SET_COUNT, c, i));
          break;
        // Q, N, O, L, T, B, A, H, Y, I, J and V all share this shape: one value or counter
        // reference in arg1, with arg2 left at 0.
        case 'Q':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.QUIT_MOVE, i, 0));
          break;
        // For property N the next token is an animation name; for any other property letter it is
        // a value or counter reference.
        case 'R':
          c = IMG_ACTIONS.indexOf(st.nextToken());
          if (c == IMG_NAME)
          {
            i = fhw.getAnimNum(st.nextToken());
          }
          else
          {
            tk = st.nextToken();
            if (tk.charAt(0) == '=')
            {
              i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
            }
            else
            {
              i = Integer.parseInt(tk);
            }
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.RIGHT_IMG, c, i));
          break;
        case 'N':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.NEXT_LEVEL, i, 0));
          break;
        case 'O':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.OVERPASS, i, 0));
          break;
        // Pushes stores the index of the direction token in arg1.
        case 'P':	// push
          tk = st.nextToken();
          c = PUSH_ACTIONS.indexOf(tk);
          // An unknown direction is stored as NOSLIDE rather than -1.
          if (c < 0)
          {
            c = Funhouse.NOSLIDE;
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.PUSHES, c, 0));
          break;
        case 'L':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i=Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.LIMIT_STOPS, i, 0));
          break;
        // Sound and color actions (X, C, Z) take a name resolved through fhw, not a number, so "="
        // is not recognised there.
        case 'X':	// xsound
          i = fhw.getSoundNum(st.nextToken());
          rules.addElement(new FHRule(cond, co, e, Funhouse.SOUND_FX, i, 0));
          break;
        case 'T':
          tk = st.nextToken();
          if (tk.charAt(0)=='=')
          {
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i=Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.TOP_LIMIT, i, 0));
          break;
        case 'B':
          tk=st.nextToken();
          if (tk.charAt(0)=='=')
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          else
            i=Integer.parseInt(tk);
          rules.addElement(new FHRule(cond,co,e,Funhouse.BOTTOM_LIMIT,i,0));
          break;
        case 'A':
          tk=st.nextToken();
          if (tk.charAt(0)=='=')
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          else
            i=Integer.parseInt(tk);
          rules.addElement(new FHRule(cond,co,e,Funhouse.ALTITUDE,i,0));
          break;
        case 'H':
          tk=st.nextToken();
          if (tk.charAt(0)=='=')
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          else
            i=Integer.parseInt(tk);
          rules.addElement(new FHRule(cond,co,e,Funhouse.HALTS,i,0));
          break;
        case 'Y':
          tk=st.nextToken();
          if (tk.charAt(0)=='=')
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          else
            i=Integer.parseInt(tk);
          rules.addElement(new FHRule(cond,co,e,Funhouse.YANK_FORWARD,i,0));
          break;
        case 'C':	// col
          i = fhw.getColorNum(st.nextToken());
          rules.addElement(new FHRule(cond,co,e,Funhouse.COLOR,i,0));
          break;
        // Delta reads a counter name and the amount, in the same layout as Set.
        case 'D':
          c = fhw.getCounterNum(st.nextToken());
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.DELTA, c, i));
          break;
        // Move and the W/w actions resolve a cell name to its number in arg1.
        case 'M':
          c = fhw.getCellNum(st.nextToken());
          rules.addElement(new FHRule(cond, co, e, Funhouse.MOVE, c, 0));
          break;
        // Kick reads a counter name and a value, in the same layout as Set.
        case 'K':
          c = fhw.getCounterNum(st.nextToken());
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i=Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.KICK, c, i));
          break;
        case 'I':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.INCREMENT, i, 0));
          break;
        case 'Z':
          i = fhw.getColorNum(st.nextToken());
          rules.addElement(new FHRule(cond, co, e, Funhouse.ZENITH_COLOR, i, 0));
          break;
        // W and w always store condition ALWAYS and ignore any pending "?" condition, but they still
        // carry the current co and e.
        case 'W':	// unconditional
          i = fhw.getCellNum(st.nextToken());
          rules.addElement(new FHRule(Funhouse.ALWAYS, co, e, Funhouse.WITH_CELL, i, 0));
          break;
        // Same token layout as R, stored as UPPER_IMG.
        case 'U':
          c = IMG_ACTIONS.indexOf(st.nextToken());
          if (c == IMG_NAME)
          {
            i = fhw.getAnimNum(st.nextToken());
          }
          else
          {
            tk = st.nextToken();
            if (tk.charAt(0) == '=')
            {
              i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
            }
            else
            {
              i = Integer.parseInt(tk);
            }
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.UPPER_IMG, c, i));
          break;
        case 'J':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.ADJUST_SCORE, i, 0));
          break;
        case 'V':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i=0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.VISIBLE, i, 0));
          break;
        // Same token layout as R, stored as FRONT_IMG.
        case 'F':
          c = IMG_ACTIONS.indexOf(st.nextToken());
          if (c == IMG_NAME)
          {
            i = fhw.getAnimNum(st.nextToken());
          }
          else
          {
            tk = st.nextToken();
            if (tk.charAt(0) == '=')
            {
              i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
            }
            else
            {
              i = Integer.parseInt(tk);
            }
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.FRONT_IMG, c, i));
          break;
        // Gadget is the only action with three arguments: a value, an animation name, then another
        // value. It uses the seven-argument FHRule constructor so arg3 is filled.
        case 'G':
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            i = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            i = Integer.parseInt(tk);
          }
          c = fhw.getAnimNum(st.nextToken());
          tk = st.nextToken();
          if (tk.charAt(0) == '=')
          {
            a3 = 0x40000000 | fhw.getCounterNum(tk.substring(1));
          }
          else
          {
            a3 = Integer.parseInt(tk);
          }
          rules.addElement(new FHRule(cond, co, e, Funhouse.GADGET, i, c, a3));
          break;
        case 'w':
          i = fhw.getCellNum(st.nextToken());
          rules.addElement(new FHRule(Funhouse.ALWAYS, co, e, Funhouse.WITH_TARGET, i, 0));
          break;
        // An unknown letter only prints the token. Its argument tokens are not consumed, so they
        // are read next as if they were action tokens.
        default:
          System.out.println("Error: " + tk);
      }
    }
  }

  /**
   * Converts a literal or "=counter" token: "12" gives 12, and "=x" gives 0x40000000 OR'd with the
   * number of counter x.
   */
  private int intvar(String tk, Funhouse fhw)
  {
    int rval;
    if (tk.charAt(0) == '=')
    {
      rval = 0x40000000 | fhw.getCounterNum(tk.substring(1));
    }
    else
    {
      rval = Integer.parseInt(tk);
    }
    return rval;
  }

}
