/*
 * Game objects of every kind share this one class. A record parsed by the constructor gives the
 * type, a position in 8-bit fixed point and per-type values kept in V, and a snapshot of that
 * state lets Actor_Reset restore it. Each tick, ai() runs the state machine chosen by objType,
 * which mostly writes anim.newAction and speeds. step() then moves the actor by dx/dy, advances
 * the animation and turns its events into a movement model and a collision box. Tile codes come
 * from Actor_GetPHB, which serves a small per-actor cache refreshed by Actor_SetReferencePoint and
 * otherwise reads the map; actors cooperate through statics in Game such as the key-driven
 * Game.pRayman, the two fists in Game.pFist and shared counters.
 */
import javax.microedition.lcdui.Graphics;

/**
 * objType picks the constructor branch, the ai() handler and which slots of V carry meaning; the
 * tile cache and the direction counters are only set up for some types.
 */
public class Actor {
    /**
     * Loaded animation sets, shared by all actors and indexed by the low seven bits of a
     * resource's first byte; AniLoad fills a slot once and afterwards only marks it in use again.
     */
    static AnimData[] aniData = new AnimData[28];
    Anim anim = new Anim();
    byte objType;
    /**
     * Collision box as left, top, right, bottom pixel offsets from the position, signed bytes
     * taken from animation events; under a mirror bit the box is flipped so that left stays below
     * right.
     */
    byte[] colBox = new byte[4];
    /**
     * Per-type variables: the constructor sizes this array by objType and leaves it null for types
     * it has no case for, so each handler indexes only slots its own type allocated; m_iInitV is
     * the copy Actor_Reset restores.
     */
    int[] V;
    int[] m_iInitV;
    /**
     * Position in 1/256 pixel units: x >> 8 is the pixel and a further >> 4 the 16-pixel tile.
     * Example: x = 26752 is pixel 104 (104.5 truncated), tile 6.
     */
    long x;
    long y;
    /**
     * Displacement added to x and y at the start of step(), in the same units; step() then
     * rebuilds it from the movement model, so a value written by ai() between ticks is applied
     * exactly once.
     */
    short dx;
    short dy;
    /**
     * Another actor this one is linked to: for the key-driven actor, the platform (type 10 or 11)
     * it rides or the level sign (type 6) it stands at; for a fist, the actor it last touched,
     * cleared at the end of every Fist_ai.
     */
    Actor actorReference;
    /**
     * Movement model: vX/vY are speeds in dx/dy units, aX/aY accelerations and fX/fY the speeds at
     * which acceleration stops. Types 8, 9 and 10 accelerate both axes, only X, or only Y in
     * MModel_Tick; other types keep constant speeds. step() negates the stored speeds for a
     * mirrored actor.
     */
    short mmodel_type;
    short mmodel_vX;
    short mmodel_vY;
    short mmodel_aX;
    short mmodel_aY;
    short mmodel_fX;
    short mmodel_fY;
    /**
     * Bits as used here: 0x0001 and 0x0004 mirror horizontally and vertically; 0x0008 marks the
     * actor idle or finished (free fists have it, and Fist_CheckCollision ignores such a fist);
     * 0x0010 means the movement model is active; 0x0002 counts the actor in Game.s_iLeftToDie.
     * Rewrites through (short)(byte) keep only the low eight bits.
     */
    short stateFlag;
    /**
     * Constructor snapshot restored by Actor_Reset; for the key-driven actor m_lInitX/Y are also
     * replaced by a level sign's position when a level is entered through it.
     */
    long m_lInitX;
    long m_lInitY;
    int m_iInitAction;
    short m_sInitStateFlag;
    /**
     * Cache of tile codes around a reference tile, rows by Y and columns by X; cell
     * [m_sTableRefIndexY][m_sTableRefIndexX] is the reference tile itself. Only types 0, 10 and 11
     * allocate it; for other types Actor_GetPHB always reads the map.
     */
    byte[][] m_bPHBTable;
    short m_sPHBTableReferenceTileX;
    short m_sPHBTableReferenceTileY;
    short m_sTableRefIndexX;
    short m_sTableRefIndexY;
    /**
     * Horizontal facing with hysteresis: the counter drifts with input and dx, and checkCamera
     * flips the confirmed side only once the counter passes -1 or +1, so a one-tick reversal does
     * not flip it.
     */
    boolean xDirectionConfirmed;
    int xDirectionConfirmationCounter;
    /**
     * 0 while undecided, 1 after positive dy has been confirmed and -1 after negative dy;
     * checkCamera commits from 0 only past ±4, but flips an existing choice past ±1.
     */
    int yDirectionConfirmed;
    int yDirectionConfirmationCounter;
    /**
     * Ticks each fist's fire key has been held, counted in Rayman_ai during a charge action;
     * launch energy is fist_time * 240 + 6720, so 20 ticks reach the 11520 cap applied in
     * Fist_launch.
     */
    int[] fist_time = new int[2];
    /**
     * Index of the fist chosen by getAvailableFist, or -1 when both are out; it indexes fist_time
     * and Game.pFist in the key handling.
     */
    int fist_top = 0;
    /**
     * Damage per fist, written by Fist_launch; static so a target's Pirate_ai reads values that a
     * fist actor wrote.
     */
    static int[] fist_energy = new int[2];
    /**
     * Set by checkFloor when the tile above a column of solid tiles has code 28; checkDamage turns
     * it into action 32 and clears it, and Rayman_ai does not request landing while it is set.
     */
    boolean bWasPHBStop;

    /**
     * Record layout: byte 0 holds the start action in its low nibble and the initial flags in its
     * high nibble, byte 1 the type, bytes 2-5 x and y as unsigned shorts in 2-pixel units, and
     * bytes from 6 on the type-specific values read below. Actor_ctor reads the common part first.
     */
    public Actor(byte[] data) {
        Actor_ctor(data);
        
        int nOff = 6;
        switch( this.objType )
        {
        // Key-driven actor: V has 17 slots. V[0] bit 0x0002 allows startFly, and V[1] and V[12]
        // are the blink and invincibility counters that doDamage starts.
        case 0:
            this.V = new int[17];
            this.V[1] = 0;
            this.V[12] = 0;

            this.V[0] |= 2;

            this.actorReference = null;

            // Cache 5 columns wide and 6 rows tall with the reference tile at column 2, row 4, so
            // it covers two tiles either side, four above and one below. A reference of -20 puts
            // the window off the map, so every lookup reads the map until Actor_SetReferencePoint
            // first runs.
            this.m_bPHBTable = new byte[6][5];
            this.m_sPHBTableReferenceTileX = -20;
            this.m_sPHBTableReferenceTileY = -20;
            this.m_sTableRefIndexX = 2;
            this.m_sTableRefIndexY = 4;

            this.xDirectionConfirmed = true;

            break;

        // Fists start with 0x0008 set, so getAvailableFist sees both as free, and they idle in
        // action 0.
        case 1:
            this.stateFlag |= 0x0008;
            this.anim.newAction = 0;

            this.actorReference = null;

            break;

        // Level sign: V[0] is its level number, read unsigned; LevelSign_ai compares it with the
        // unlocked level, and Rayman_ai posts it when the level is entered.
        case 6:
            this.V = new int[1];
            this.V[0] = ( data[nOff++] & 0xFF );
            break;

        // Level post: 0x0002 makes the check below count it in s_iLeftToDie, and Actor_Death only
        // lets it finish when it is the last counted actor.
        case 7:
            this.stateFlag |= 0x0002;
            break;

        // Platforms: V[0] is the action started when the key-driven actor attaches, read as a
        // signed byte, and V[1] is the pause countdown. The 1x1 cache holds only the platform's
        // own tile, and -10 keeps lookups on the map until Platform_ai first sets the reference.
        case 10:
        case 11:
            this.V = new int[2];
            this.V[0] = data[nOff++];

            this.m_bPHBTable = new byte[1][1];
            this.m_sPHBTableReferenceTileX = -10;
            this.m_sPHBTableReferenceTileY = -10;
            this.m_sTableRefIndexX = 0;
            this.m_sTableRefIndexY = 0;

            break;

        // Cage: V[0] = 2 hits open it; a nonzero parameter starts the second chain of actions 5, 7
        // and 9 instead of 0, 2 and 4.
        case 12:
            this.V = new int[1];
            this.V[0] = 2;

            if (data[nOff++] != 0) {
                this.anim.newAction = 5;
            }

            break;

        // Tentacle: V[0] is the 30-tick wait before it may attack, and V[1] the running count.
        case 19:
            this.V = new int[2];
            this.V[0] = 30;
            break;

        // Pirate: V[0] indexes its bullet in the game's actors array, V[1] is its health, V[2] the
        // shot pattern, V[3] the pattern countdown, V[4] the hit cooldown and V[5] one more
        // parameter byte.
        case 22:
            this.V = new int[6];
            this.V[0] = ( data[nOff++] & 0xFF );
            this.V[1] = ( data[nOff++] & 0xFF );
            {
                // The two pattern bytes land in bits 16-23 and 0-7, then the OR with a copy
                // shifted by 8 repeats them in bits 24-31 and 8-15. Example: bytes 0x12 and 0x34
                // give 0x00120034, then 0x12123434.
                this.V[2] = ( data[nOff++] & 0xFF ) << 16;
                this.V[2] |= ( data[nOff++] & 0xFF );
                this.V[2] |= ( this.V[2] << 8 );
            
                this.V[5] = ( data[nOff++] & 0xFF );
            
                // 240 is sixteen 15-tick steps; Pirate_ai makes one shooting decision per step and
                // reloads V[2] and V[3] from m_iInitV when the countdown runs out.
                this.V[3] = 240;
        
                this.V[4] = 0;
            }
            break;

        // Bullets start with 0x0008 set until Pirate_ai clears it when firing.
        case 25:
            this.stateFlag |= 0x0008;
            break;

        default:
            break;
        
        }

        // Every actor whose flags hold 0x0002 adds one to the count that Actor_Death lowers;
        // Rayman_ai starts the next level when the count reaches zero.
        if( ( this.stateFlag & 0x0002 ) != 0 )
        {
            Game.s_iLeftToDie++;
        }

        // backup init
        this.m_lInitX       = this.x;
        this.m_lInitY       = this.y;
        this.m_iInitAction  = this.anim.newAction;
        this.m_sInitStateFlag = this.stateFlag;

        if( this.V != null )
        {
            // Copied after the per-type setup, so a reset returns V to the values parsed here
            // rather than to whatever ai() has written since.
            this.m_iInitV = new int[( this.V.length )];
            System.arraycopy( this.V, 0, this.m_iInitV, 0, this.V.length );
        }
    }

    /**
     * Turns the other actor's box into absolute pixels as left, top, width and height and tests it
     * against this one; a null actor never collides.
     */
    boolean GameObj_checkCollision( Actor that )
    {
        if( that == null )
        {
            return false;
        }

        return GameObj_isCollideBox( (int)( ( that.x >> 8 ) + that.colBox[0] ), (int)( ( that.y >> 8 ) + that.colBox[1] ), that.colBox[2] - that.colBox[0], that.colBox[3] - that.colBox[1] );
    }

    /**
     * Axis test on whole pixels: any of the four comparisons that proves a gap returns false. The
     * comparisons are strict, so boxes that only share an edge still collide; for example, a right
     * edge at pixel 50 against a left edge at 50 overlaps.
     */
    boolean GameObj_isCollideBox( int l,int t,int w,int h)
    {
        int me, it;

        me = (int)(this.x >> 8) + this.colBox[2];
        it = l;
        if ( me < it) {
            return false;
        }

        me = (int)(this.x >> 8) + this.colBox[0];
        it = l + w;
        if ( it < me) {
            return false;
        }

        me = (int)(this.y >> 8) + this.colBox[1];
        it = t + h;
        if ( it < me) {
            return false;
        }

        me = (int)(this.y >> 8) + this.colBox[3];
        it = t;
        if ( me < it) {
            return false;
        }

        return true;
    }


    /**
     * Installs the movement model named by an animation event. Type 2 leaves the current model
     * untouched; 3 to 7 set constant speeds, with 6 and 7 changing one axis and keeping the other;
     * 8 to 10 set limits and accelerations; 11, 12 and 13 also set starting speeds and are then
     * stored as 8, 9 and 10, the only accelerating types MModel_Tick knows. mmpar must hold as
     * many entries as the type reads.
     */
    void MModel_Init( byte mmtype, short[] mmpar )
    {
        if( mmtype == 2 )
        {
            return;
        }

        this.mmodel_type = mmtype;

        switch( this.mmodel_type )
        {
        case 0:
            this.mmodel_vY = this.mmodel_vX = 0;
            this.mmodel_aY = this.mmodel_aX = 0;
            break;

        case 3:
            this.mmodel_vX = mmpar[0];
            this.mmodel_vY = mmpar[1];
            break;

        case 4:
            this.mmodel_vX = mmpar[0];
            this.mmodel_vY = 0;
            break;

        case 5:
            this.mmodel_vY = mmpar[0];
            this.mmodel_vX = 0;
            break;

        case 6:
            this.mmodel_vX = mmpar[0];
            break;

        case 7:
            this.mmodel_vY = mmpar[0];
            break;

        case 8:
            this.mmodel_fX = mmpar[0];
            this.mmodel_aX = mmpar[1];
            this.mmodel_fY = mmpar[2];
            this.mmodel_aY = mmpar[3];
            break;

        case 9:
            this.mmodel_fX = mmpar[0];
            this.mmodel_aX = mmpar[1];
            break;

        case 10:
            this.mmodel_fY = mmpar[0];
            this.mmodel_aY = mmpar[1];
            break;

        case 11:
            this.mmodel_vX = mmpar[0];
            this.mmodel_vY = mmpar[1];
            this.mmodel_fX = mmpar[2];
            this.mmodel_aX = mmpar[3];
            this.mmodel_fY = mmpar[4];
            this.mmodel_aY = mmpar[5];
            this.mmodel_type = 8;
            break;

        case 12:
            this.mmodel_vX = mmpar[0];
            this.mmodel_fX = mmpar[1];
            this.mmodel_aX = mmpar[2];
            this.mmodel_type = 9;
            break;

        case 13:
            this.mmodel_vY = mmpar[0];
            this.mmodel_fY = mmpar[1];
            this.mmodel_aY = mmpar[2];
            this.mmodel_type = 10;
            break;

        default:
            break;
        }
    }

    /**
     * Adds the acceleration each tick until the speed passes its limit, then clamps the speed and
     * stops accelerating. Example: vX 0, aX 256, fX 768 gives 256, 512, 768, then 1024, which is
     * clamped back to 768 while aX becomes 0. A limit of 0 matches neither test, so acceleration
     * never stops.
     */
    void MModel_Tick()
    {
        if( this.mmodel_type == 8 || this.mmodel_type == 9 )
        {
            if( this.mmodel_aX != 0 )
            {
                this.mmodel_vX += this.mmodel_aX;

                if( ( this.mmodel_fX > 0 && this.mmodel_vX > this.mmodel_fX ) || ( this.mmodel_fX < 0 && this.mmodel_vX < this.mmodel_fX ) )
                {
                    this.mmodel_vX = this.mmodel_fX;
                    this.mmodel_aX = 0;
                }
            }
        }

        if( this.mmodel_type == 8 || this.mmodel_type == 10 )
        {
            if( this.mmodel_aY != 0 )
            {
                this.mmodel_vY += this.mmodel_aY;

                if( ( this.mmodel_fY > 0 && this.mmodel_vY > this.mmodel_fY ) || ( this.mmodel_fY < 0 && this.mmodel_vY < this.mmodel_fY ) )
                {
                    this.mmodel_vY = this.mmodel_fY;
                    this.mmodel_aY = 0;
                }
            }
        }
    }

    /**
     * Parses one animation resource from Game.RM_Array_Data into aniData. The header holds the
     * type byte and the module, frame and action counts; then come 4-byte modules, variable-size
     * frames, and per-action frame lists each followed by movement parameters. A missing buffer is
     * ignored, an already loaded type is only marked with 0x02 again, and counts are read
     * unsigned, so up to 255 of each.
     */
    static void AniLoad( int aniResIndex, int resID )
    {
        byte[] buffer = Game.RM_Array_Data[aniResIndex];
        if( buffer == null )
        {
            return;
        }

        int type = ( buffer[0] & 0x7F );
        if( aniData[type] != null )
        {
            aniData[type].flag |= 0x02;
            return;
        }

        AnimData data = new AnimData();
        aniData[type] = data;

        data.resID = (byte)resID;
        // The high bit of the type byte becomes flag 0x01; 0x02 marks the set as loaded.
        data.flag = (byte)( ( buffer[0] & 0x80 ) != 0 ? 0x01 : 0x00 );
        data.nbModule = buffer[1];
        data.nbFrame = buffer[2];
        data.nbAction = buffer[3];
        data.flag |= 0x02;

        int count = ( data.nbModule & 0xFF );
        data.modules = new byte[count][];

        int offset = 4;

        for( int i = 0; i < count; i++ )
        {
            data.modules[i] = new byte[4];
            System.arraycopy( buffer, offset, data.modules[i], 0, 4 );

            offset += 4;
        }

        count = ( data.nbFrame & 0xFF );
        data.frames = new byte[count][];

        for( int i = 0; i < count; i++ )
        {
            // A frame is a 6-byte header plus 3 bytes per entry, the count being its first byte: 2
            // entries make 12 bytes.
            int size = 0x06 + ( 3 * ( buffer[offset + 0] & 0xFF ) );
            data.frames[i] = new byte[size];
            System.arraycopy( buffer, offset, data.frames[i], 0, size );

            offset += size;
        }

        count = ( data.nbAction & 0xFF );
        data.actions = new byte[count][];
        data.mmParam = new byte[count][];

        for( int i = 0; i < count; i++ )
        {
            // action data
            int size = 1 + ( buffer[offset + 0] & 0xFF );
            // An action is its frame count followed by one byte per frame, so actions[i][0] is the
            // count Ani_CheckEnd compares against; its movement parameters follow, one byte plus
            // the low nibble of their first byte.
            data.actions[i] = new byte[size];
            System.arraycopy( buffer, offset, data.actions[i], 0, size );

            offset += size; // [ NUM_FRAMES ] + 1

            // action mmParam
            size = 1 + ( buffer[offset + 0] & 0x0F );
            data.mmParam[i] = new byte[size];
            System.arraycopy( buffer, offset, data.mmParam[i], 0, size );

            offset += size; 
        }

        return;
    }

    /**
     * True only on the last tick of the last frame of the current action, and false whenever a
     * different action is already requested. So an earlier write to newAction in the same tick is
     * never overridden by an end-of-animation branch.
     */
    boolean Ani_CheckEnd()
    {
        if( this.anim.newAction != this.anim.curAction )
        {
            return false;
        }

        return ( ( this.anim.frameTick + 1 ) >= this.anim.frameDuration ) && 
               ( ( this.anim.actionFrame + 1 ) >= aniData[this.anim.type].actions[this.anim.newAction][0] );
    }

    /**
     * Draws one module of an animation set: its four unsigned bytes go to drawImageEx as bytes 2
     * and 3, then 0 and 1, together with the set's resource id and the flip flags.
     */
    static void drawModule( AnimData pData, int idMod, int nx, int ny, int nflag, Graphics g )
    {
        byte modules[] = pData.modules[idMod];
        GameMidlet.Instance_Game.drawImageEx( nx, ny, modules[2] & 0xFF, modules[3] & 0xFF, pData.resID, modules[0] & 0xFF, modules[1] & 0xFF, nflag );
    }

    /**
     * Per-tick update, and the order matters: dx/dy chosen by ai() are applied first, then the
     * animation advances and its events may install a new model or box, and only then are dx/dy
     * rebuilt from the model for the next tick.
     */
    void step()
    {
        this.x += this.dx;
        this.y += this.dy;

        {
            // The event fields are static and shared by all actors, so they are cleared before
            // stepping and consumed at once.
            Anim.aniEvent_flag = 0;
            this.anim.step(true);

            if( ( Anim.aniEvent_flag & 0x01 ) != 0 )
            {
                MModel_Init( Anim.aniEvent_mmtype, Anim.aniEvent_mmpar );
                this.stateFlag |= 0x0010;
            }

            if( ( Anim.aniEvent_flag & 0x02 ) != 0 )
            {
                // Collision box, mirrored when flipped
                if( ( this.stateFlag & 0x0001 ) != 0 )
                {
                    // The horizontal mirror swaps and negates the X edges: a box from -4 to 10
                    // becomes -10 to 4.
                    this.colBox[0] = (byte)-Anim.aniEvent_pColBoxData[2];
                    this.colBox[2] = (byte)-Anim.aniEvent_pColBoxData[0];
                }
                else
                {
                    this.colBox[0] = Anim.aniEvent_pColBoxData[0];
                    this.colBox[2] = Anim.aniEvent_pColBoxData[2];
                }
        
                // The same swap applies to the Y edges under the vertical mirror bit.
                if( ( this.stateFlag & 0x0004 ) != 0 )
                {
                    this.colBox[1] = (byte)-Anim.aniEvent_pColBoxData[3];
                    this.colBox[3] = (byte)-Anim.aniEvent_pColBoxData[1];
                }
                else
                {
                    this.colBox[1] = Anim.aniEvent_pColBoxData[1];
                    this.colBox[3] = Anim.aniEvent_pColBoxData[3];
                }
            }
        }

        {
            // Only while the model is active (0x0010) are its speeds negated for a mirrored actor.
            // Example: vX -1024 with 0x0001 set gives dx +1024, four pixels per tick.
            if( ( ( this.stateFlag & 0x0010 ) != 0 ) && ( ( this.stateFlag & 0x0001 ) != 0 ) )
            {
                this.dx = (short)-this.mmodel_vX;
            }
            else
            {
                this.dx = this.mmodel_vX;
            }

            if( ( ( this.stateFlag & 0x0010 ) != 0 ) && ( ( this.stateFlag & 0x0004 ) != 0 ) )
            {
                this.dy = (short)-this.mmodel_vY;
            }
            else
            {
                this.dy = this.mmodel_vY;
            }

            // Acceleration is applied after dx/dy are taken, so a speed change shows one tick
            // later.
            if( ( this.stateFlag & 0x0010 ) != 0 )
            {
                MModel_Tick();
            }
        }
    }

    /**
     * While the key-driven actor's V[1] or a pirate's V[4] is odd, nothing is drawn, so the actor
     * blinks as those counters run; Game.raymanDraw is then 2 instead of a y coordinate.
     */
    void draw( )
    {
        if( ( this.objType == 0 && ( ( this.V[1] & 1 ) == 1 ) ) ||
            ( this.objType == 22 && ( ( this.V[4] & 1 ) == 1 ) ) )
        {
            Game.raymanDraw = 2;
			return;
        }

		if( this.objType == 0 )
		{
			Game.raymanFrameId = this.anim.frameId;
		}

        // Both mirror bits (0x05) go to the animation as draw flags; the key-driven actor also
        // publishes its frame id and pixel y through Game.
        this.anim.draw( (int)( this.x >> 8 ), (int)( this.y >> 8 ), ( this.stateFlag & 0x05 ) );

        if( this.objType == 0 )
        {
            Game.raymanDraw = (int)( this.y >> 8 );
        }
    }

    /**
     * Common part of construction: type, position, start action, flags, and the first animation
     * with any events it raises. Position example: a stored x of 100 becomes 200 pixels, then
     * 51200 in fixed point.
     */
    void Actor_ctor( byte[] data )
    {
        short nAction;

        this.objType = data[1];

        this.x = Game.ReadUnsignedShort( data, 2 );
        this.x *= 2;
        this.x <<= 8;

        this.y = Game.ReadUnsignedShort( data, 4 );
        this.y *= 2;
        this.y <<= 8;

        // A record can therefore only start actions 0-15 and set flag bits 0x0001 to 0x0008.
        nAction = (short)( data[0] & 0x0F );
        this.stateFlag = (short)( ( data[0] & 0xF0 ) >> 4 );

        this.mmodel_vX = this.mmodel_vY = this.mmodel_aX = this.mmodel_aY = this.mmodel_fX = this.mmodel_fY = 0;

        {
            Anim.aniEvent_flag = 0;
            // Building the animation can raise the same events as step(), and they are handled the
            // same way, so the first tick already has a box and a model.
            this.anim.build( this.objType, nAction );

            if( ( Anim.aniEvent_flag & 0x01 ) != 0 )
            {
                MModel_Init( Anim.aniEvent_mmtype, Anim.aniEvent_mmpar );
                this.stateFlag |= 0x0010;
            }
            if( ( Anim.aniEvent_flag & 0x02 ) != 0 )
            {
                if( ( this.stateFlag & 0x0001 ) != 0 )
                {
                    this.colBox[0] = (byte)-Anim.aniEvent_pColBoxData[2];
                    this.colBox[2] = (byte)-Anim.aniEvent_pColBoxData[0];
                }
                else
                {
                    this.colBox[0] = Anim.aniEvent_pColBoxData[0];
                    this.colBox[2] = Anim.aniEvent_pColBoxData[2];
                }

                if( ( this.stateFlag & 0x0004 ) != 0 )
                {
                    this.colBox[1] = (byte)-Anim.aniEvent_pColBoxData[3];
                    this.colBox[3] = (byte)-Anim.aniEvent_pColBoxData[1];
                }
                else
                {
                    this.colBox[1] = Anim.aniEvent_pColBoxData[1];
                    this.colBox[3] = Anim.aniEvent_pColBoxData[3];
                }
            }
        }

        this.dx = this.dy = 0;
    }

    /**
     * Ground probe for the position after this tick's move: it may rewrite dy to rest on the
     * surface and returns whether ground was found. A rising actor (dy < 0) never lands. Codes 1
     * and 31 are treated as solid, and 2 and 4 to 9 as slopes.
     */
    boolean checkFloor()
    {
        byte phb;

        if( this.dy < 0)
        {
            return false;
        }

        int tilePosX;
        int tilePosY;

        // The probe uses the anchor point (x, y plus dx, dy), not the box.
        tilePosX = (int)( ( ( this.x + this.dx ) >> 8 ) >> 4 );

        tilePosY = (int)( ( ( this.y + this.dy ) >> 8 ) >> 4 );

        phb = Actor_GetPHB( tilePosX, tilePosY );
        if( phb == 0 )
        {
            // On an empty tile the probe is retried |dx| lower, so an actor moving fast down a
            // slope keeps contact. Example: dx 512 lowers the probe by two pixels.
            tilePosY = (int)( ( ( this.y + this.dy + Math.abs( this.dx ) ) >> 8 ) >> 4 );

            phb = Actor_GetPHB( tilePosX, tilePosY );
            if( phb == 0 )
            {
                return false;
            }
        }

        boolean bHasTouchedFloor = false;
        this.bWasPHBStop = false;

        // Inside solid ground the target climbs one tile at a time until a non-solid tile is
        // reached, so dy ends up landing the anchor on the top edge of the topmost solid tile.
        while( ( phb == 1 ) || ( phb == 31 ) )
        {
            bHasTouchedFloor = true;
            this.dy = (short)( ( ( tilePosY << 8 ) << 4 ) - this.y );
            tilePosY--;

            phb = Actor_GetPHB( tilePosX, tilePosY );

            if( phb == 28 )
            {
                this.bWasPHBStop = true;
            }
        }

        // A slope sets the height through PF_getSlopeDisp, indexed by the x offset inside the tile
        // halved to 0-7, with the result doubled back to pixels. Example: pixel x 37 is 5 into its
        // tile, index 2.
        if( phb == 2 || ( phb >= 4 && phb <= 9 ) )
        {
            // Slope: height depends on the position inside the tile
            int displacement;
            displacement = GameMidlet.Instance_Game.PF_getSlopeDisp( phb, (int)( ( ( ( this.x + this.dx ) >> 8 ) & 0xF ) / 2 ) );

            this.dy = (short)( ( ( tilePosY << 8 ) << 4 ) + ( displacement * 2 ) - this.y );

            bHasTouchedFloor = true;
        }

        return bHasTouchedFloor;
    }

    /**
     * Wall probe for the leading box edge after this tick's move: it scans the tiles along that
     * edge from one pixel below the top to one pixel above the bottom. It returns true and
     * rewrites dx when a tile with code 1 or 31 blocks, and false when nothing blocks or a slope
     * lies across the box.
     */
    boolean checkWall()
    {
        int tilePosX, tilePosY;

        int colBoxSide;

        // A dx of 0 uses the left edge.
        if( this.dx <= 0 )
        {
            colBoxSide = this.colBox[0];
        }
        else
        {
            colBoxSide = this.colBox[2];
        }

        tilePosX = (int)( ( this.x + this.dx ) >> 8 );
        tilePosX += colBoxSide;
        tilePosX >>= 4;

        int tileLowerPosY = (int)( ( this.y + this.dy ) >> 8 );
        tileLowerPosY += this.colBox[3];
        tileLowerPosY--;
        tileLowerPosY >>= 4;

        int tileUpperPosY = (int)( ( this.y + this.dy ) >> 8 );
        tileUpperPosY += this.colBox[1];
        tileUpperPosY++;
        tileUpperPosY >>= 4;

        byte phb;

        for( tilePosY = tileUpperPosY; tilePosY <= tileLowerPosY; tilePosY++ )
        {
            phb = Actor_GetPHB( tilePosX, tilePosY );
            if( ( phb == 1 ) || ( phb == 31 ) )
            {
                //
                // We have found a wall
                //

                // If it is a wall on the left side
                // Take tile at the right side
                if( this.dx < 0 )
                {
                    phb = Actor_GetPHB( tilePosX + 1, tilePosY );
                }
                else
                {
                    // if it is a wall on the right
                    // Take the tile on the left side
                    phb = Actor_GetPHB( tilePosX - 1, tilePosY );
                }

                //
                // A slope on the way means the wall is not an obstacle
                //
                if( this.dx < 0 )
                {
                    // A slope tile anywhere across the box's width in that row makes the solid
                    // tile count as the base of a slope, so movement goes on.
                    int maxOffsetX = (int)( ( this.x + this.dx ) >> 8 );
                    maxOffsetX += this.colBox[2];
                    maxOffsetX >>= 4;

                    for( int tx = tilePosX; tx < maxOffsetX; tx++ )
                    {
                        phb = Actor_GetPHB( tx + 1, tilePosY );

                        if( ( phb == 2 ) || ( ( phb >= 4 ) && ( phb <= 9 ) ) )
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    int maxOffsetX = (int)( ( this.x + this.dx ) >> 8 );
                    maxOffsetX += this.colBox[0];
                    maxOffsetX >>= 4;

                    for( int tx = tilePosX; tx > maxOffsetX; tx-- )
                    {
                        phb = Actor_GetPHB( tx - 1, tilePosY );

                        if( ( phb == 2 ) || ( ( phb >= 4 ) && ( phb <= 9 ) ) )
                        {
                            return false;
                        }
                    }
                }

                // dx becomes the distance from the current edge to the far side of the blocking
                // tile. Example moving left: pixel x 100 with left edge -10 puts the edge at 90;
                // if dx of -5 pixels reaches solid tile 5 (pixels 80-95), 10 pixels are clipped
                // and dx becomes +6 pixels, leaving the edge at 96.
                int boxPortionClippedOut = (int)( ( ( this.x >> 8 ) + colBoxSide ) - ( tilePosX << 4 ) );
                this.dx = (short)( ( 16 - (char)boxPortionClippedOut ) << 8 );
                return true;
            }
        }

        return false;
    }

    /**
     * Spike: a fist hit raises it into action 1; it hurts the key-driven actor on contact in both
     * actions, and it lowers again only once its animation has ended and both fists are parked
     * (0x0008).
     */
    void Spike_ai()
    {
        switch( this.anim.curAction )
        {
        case 0:
            {
                boolean done = false;
                int f = 0;

                // The loop stops at the first fist that hits, so the second fist is not tested and
                // keeps its old actorReference.
                while( ( f < 2 ) && ( !done ) )
                {
                    done = Game.pFist[f].Fist_CheckCollision( this );
                    f++;
                }

                if( done )
                {
                    this.anim.newAction = 1;
                }
            }

            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
                Game.pRayman.doDamage();
            }

            break;

        case 1:
            if( Ani_CheckEnd() )
            {
                if( ( ( Game.pFist[0].stateFlag & 0x0008 ) != 0 ) &&
                    ( ( Game.pFist[1].stateFlag & 0x0008 ) != 0 ) )
                {
                    this.anim.newAction = 0;
                }
            }

            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
                Game.pRayman.doDamage();
            }
            break;
        }
    }

    /**
     * Bomb: contact hurts and sets it off, and a fist sets it off with a sound; when the blast
     * animation ends the bomb is marked finished (0x0008).
     */
    void Bomb_ai()
    {
        switch( this.anim.curAction )
        {
        case 0:
            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
                Game.pRayman.doDamage();
                this.anim.newAction = 1;
            }

            {
                boolean done = false;
                int f = 0;

                while( ( f < 2 ) && ( !done ) )
                {
                    done = Game.pFist[f].Fist_CheckCollision( this );
                    f++;
                }

                if( done )
                {
                    this.anim.newAction = 1;
                    GameMidlet.Instance_Game.PlaySound( 26, true );
                }
            }

            break;

        case 1:
            if( Ani_CheckEnd() )
            {
                this.stateFlag |= 0x0008;
            }
            break;
        }
    }

    /**
     * Sea urchin: a fist hit plays action 1 once and then returns to 0; contact hurts in both
     * actions.
     */
    void SeaUrchin_ai()
    {
        switch( this.anim.curAction )
        {
        case 0:
            {
                boolean done = false;
                int f = 0;

                while( ( f < 2 ) && ( !done ) )
                {
                    done = Game.pFist[f].Fist_CheckCollision( this );
                    f++;
                }

                if( done )
                {
                    this.anim.newAction = 1;
                }
            }

            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
                Game.pRayman.doDamage();
            }

            break;

        case 1:
            if( Ani_CheckEnd() )
            {
                this.anim.newAction = 0;
            }

            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
				Game.pRayman.doDamage();
            }
            break;
        }
    }

    /**
     * Tentacle with two parallel chains, 0-2-3-4 and 1-5-6-7, the second used when it starts in
     * action 1. In 0 or 1 it counts V[1] up; past V[0], with the key-driven actor within 120
     * pixels horizontally and 160 vertically, it attacks.
     */
    void Tentacle_ai()
    {
        int action = this.anim.curAction;

        switch( action )
        {
        case 0:
        case 1:
            this.V[1]++;

            if( this.V[1] > this.V[0] )
            {
                if( ( Math.abs( Game.pRayman.x - this.x ) < 30720 ) &&
                    ( Math.abs( Game.pRayman.y - this.y ) < 40960 ) )
                {
                    if( action == 1 ) {
                        this.anim.newAction = 5;
                    } else {
                        this.anim.newAction = 2;
                    }
                }
            }

            break;

        case 2:
        case 5:
            {
                if( this.GameObj_checkCollision( Game.pRayman ) )
                {
                    Game.pRayman.doDamage();
                }

                boolean bExit = false;

                // A fist hit during the attack resets the wait and retreats to 4 or 7. Since
                // Ani_CheckEnd returns false once newAction differs, the end-of-attack branch
                // below cannot override that.
                for( int f = 0; ( f < 2 ) && ( !bExit ); f++ )
                {
                    bExit = Game.pFist[f].Fist_CheckCollision( this );

                    if( bExit )
                    {
                        if( action == 5 ) {
                            this.anim.newAction = 7;
                        } else {
                            this.anim.newAction = 4;
                        }

                        this.V[1] = 0;
                    }
                }

                if( Ani_CheckEnd() )
                {
                    if( action == 5 ) {
                        this.anim.newAction = 6;
                    } else {
                        this.anim.newAction = 3;
                    }
                }
            }
            break;

        // In the extended pose (3 or 6) it stays until a fist hits, which also plays a sound.
        case 3:
        case 6:
            {
                if( this.GameObj_checkCollision( Game.pRayman ) )
                {
                    Game.pRayman.doDamage();
                }

                boolean bExit = false;

                for( int f = 0; ( f < 2 ) && ( !bExit ); f++ )
                {
                    bExit = Game.pFist[f].Fist_CheckCollision( this );

                    if( bExit )
                    {
                        this.V[1] = 0;

                        if( action == 6 ) {
                            this.anim.newAction = 7;
                        } else {
                            this.anim.newAction = 4;
                        }
                        
                        GameMidlet.Instance_Game.PlaySound( 26, true );
                    }
                }
            }
            break;

        case 4:
        case 7:
            // The retreat ends in the idle action of its own chain.
            if( Ani_CheckEnd() )
            {
                if( action == 7 ) {
                    this.anim.newAction = 1;
                } else {
                    this.anim.newAction = 0;
                }
            }
            break;
        }
    }

    /**
     * Fly: idles in 0 until the key-driven actor comes within 120 pixels horizontally and 80
     * vertically, then heads for it in 1; a fist hit sends it to 2, and it is finished when that
     * animation ends.
     */
    void Fly_ai()
    {
        switch( this.anim.curAction )
        {
        case 0:
            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
                Game.pRayman.doDamage();
            }

            {
                boolean done = false;
                int f = 0;

                while( ( f < 2 ) && ( !done ) )
                {
                    done = Game.pFist[f].Fist_CheckCollision( this );
                    f++;
                }

                if( done )
                {
                    this.anim.newAction = 2;
                    GameMidlet.Instance_Game.PlaySound( 26, true );
                }
            }

            if( ( Math.abs( Game.pRayman.x - this.x ) < 30720 ) &&
                ( Math.abs( Game.pRayman.y - this.y ) < 20480 ) )
            {
                this.anim.newAction = 1;
                // The speed is the distance divided by 32, fixed once when the chase starts.
                // Example: a 64-pixel gap (16384) gives 512, two pixels per tick.
                this.mmodel_vX = (short)( ( Game.pRayman.x - this.x ) / 32 );
                this.mmodel_vY = (short)( ( Game.pRayman.y - this.y ) / 32 );
            }
            break;

        case 1:
            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
                Game.pRayman.doDamage();
            }

            {
                boolean done = false;
                int f = 0;

                while( ( f < 2 ) && ( !done ) )
                {
                    done = Game.pFist[f].Fist_CheckCollision( this );
                    f++;
                }

                if( done )
                {
                    this.anim.newAction = 2;
                    GameMidlet.Instance_Game.PlaySound( 26, true );
                }
            }
            break;

        case 2:
            if( Ani_CheckEnd() )
            {
                this.stateFlag |= 0x0008;
            }
            break;
        }
    }

    /**
     * Pickups. Type 9 reacts to launched fists rather than to the key-driven actor; the other
     * types are collected on contact and marked finished.
     */
    void Bonus_ai()
    {
        if( this.objType == 9 )
        {
            Actor pFist;

            for( int f = 0; f < 2; f++ )
            {
                pFist = Game.pFist[f];

                // Only a launched fist (0x0008 clear) counts.
                if( ( pFist.stateFlag & 0x0008 ) == 0 )
                {
                    if( this.GameObj_checkCollision( pFist ) )
                    {
                        // Both fists are parked at once, with curAction written directly so they
                        // stop this tick. The key-driven actor is then unlinked, put into action
                        // 27 and stepped once, and that step's movement is discarded because its
                        // position is set to this actor's right after.
                        Game.pFist[0].stateFlag |= 0x0008;
                        Game.pFist[1].stateFlag |= 0x0008;

                        fist_top = 0;

                        Game.pFist[0].anim.curAction = 0;
                        Game.pFist[1].anim.curAction = 0;

                        Game.pRayman.actorReference = null;
                        Game.pRayman.anim.newAction = 27;

                        Game.pRayman.step();

                        Game.pRayman.x = this.x;
                        Game.pRayman.y = this.y;

                        // V[13] and V[14] keep that point in pixels.
                        Game.pRayman.V[13] = (int)this.x >> 8;
                        Game.pRayman.V[14] = (int)this.y >> 8;
                    }
                }
            }

            return;
        }

        if( this.GameObj_checkCollision( Game.pRayman ) )
        {
            this.stateFlag |= 0x0008;

            switch( this.objType )
            {
            case 2:
                Game.s_iLumsTaken++;
                GameMidlet.Instance_Game.Status_Show( 2 );
                GameMidlet.Instance_Game.PlaySound( 28, true );
                break;

            case 3:
                // One life more, but never past 99.
                Game.m_gameFrame_nLife += ( Game.m_gameFrame_nLife < 99 ) ? 1 : 0;
                GameMidlet.Instance_Game.Status_Show( 0 );
                GameMidlet.Instance_Game.PlaySound( 30, true );
                break;

            case 4:
                // V[7] = -1 enables the powered flight handled in handleKeyEvent case 9, and
                // action 9 is entered at once.
                Game.pRayman.V[7] = -1;
                Game.pRayman.anim.newAction = 9;
                GameMidlet.Instance_Game.PlaySound( 28, true );
                break;

            case 5:
                // Energy rises by one, capped at 5.
                Game.m_gameFrame_nEnergy += ( Game.m_gameFrame_nEnergy < 5 ) ? 1 : 0;
                GameMidlet.Instance_Game.Status_Show( 0 );
                GameMidlet.Instance_Game.PlaySound( 29, true );
                break;

            case 24:
                // Actor_Reset later respawns the key-driven actor at this position.
                Game.s_actorCheckpoint = this;
                GameMidlet.Instance_Game.PlaySound( 28, true );
                break;

            default:
                break;
            }
        }
    }

    /**
     * Cage with two chains, 0-2-4 and 5-7-9. Only a fist in action 1 counts as a hit, and each
     * finished hit animation lowers V[0]. At zero the cage opens and adds to s_iCageOpened, and it
     * is marked finished once the opening ends or Camera_IsVisible reports it off screen.
     */
    void Cage_ai()
    {
        switch( this.anim.curAction )
        {
        case 0:
            {
                boolean done = false;
                int f = 0;

                while( ( f < 2 ) && ( !done ) )
                {
                    done = Game.pFist[f].anim.curAction == 1 && Game.pFist[f].Fist_CheckCollision( this );
                    f++;
                }

                if( done )
                {
                    GameMidlet.Instance_Game.PlaySound( 24, true );
                    this.anim.newAction = 2;
                }
            }
            break;

        case 2:
            if( Ani_CheckEnd() )
            {
                this.V[0]--;

                if( this.V[0] != 0 )
                {
                    this.anim.newAction = 0;
                }
                else
                {
                    GameMidlet.Instance_Game.PlaySound( 23, true );
                    Game.s_iCageOpened++;
                    this.anim.newAction = 4;
                    GameMidlet.Instance_Game.Status_Show( 1 );
                }
            }
            break;

        case 4:
            if( Ani_CheckEnd() ||  ( !GameMidlet.Instance_Game.Camera_IsVisible( this ) ) )
            {
                this.stateFlag |= 0x0008;
            }
            break;

        case 5:
            {
                boolean done = false;
                int f = 0;

                while( ( f < 2 ) && ( !done ) )
                {
                    done = Game.pFist[f].anim.curAction == 1 && Game.pFist[f].Fist_CheckCollision( this );
                    f++;
                }

                if( done )
                {
                    GameMidlet.Instance_Game.PlaySound( 24, true );
                    this.anim.newAction = 7;
                }
            }
            break;

        case 7:
            if( Ani_CheckEnd() )
            {
                this.V[0]--;

                if( this.V[0] != 0 )
                {
                    this.anim.newAction = 5;
                }
                else
                {
                    GameMidlet.Instance_Game.PlaySound( 23, true );
                    Game.s_iCageOpened++;
                    this.anim.newAction = 9;
                    GameMidlet.Instance_Game.Status_Show( 1 );
                }
            }
            break;

        case 9:
            if( Ani_CheckEnd() || ( !GameMidlet.Instance_Game.Camera_IsVisible( this ) ) )
            {
                this.stateFlag |= 0x0008;
            }
            break;
        }
    }

    /**
     * Moving platform steered by tile codes. Each tick the key-driven actor is offered an attach
     * test, except while in action 27.
     */
    void Platform_ai()
    {
        int action = this.anim.curAction;

        boolean attached = false;

        if( Game.pRayman.anim.curAction != 27 )
        {
            attached = Game.pRayman.Rayman_checkAttachPlatform( this );
        }

        switch( action )
        {
        // Idle until ridden, then starts the action stored in V[0].
        case 0:
            if( attached )
            {
                this.anim.newAction = this.V[0];
            }
            break;

        // In action 5 the platform returns to its start as soon as it is off camera.
        case 5:
            if( !GameMidlet.Instance_Game.Camera_IsVisible( this ) )
            {
                this.Actor_Reset();
            }
            break;

        // Action 10 is a pause: V[1] counts down, and at zero the case falls into the default
        // steering with action still 10.
        case 10:
            this.V[1]--;

            if( this.V[1] > 0 )
            {
                break;
            }

        // Reads the code of the tile at the platform's own position. Codes 20 and 21 reverse:
        // reaching 20 in action 4 pauses 20 ticks, after which the action (10) is not 4, so code
        // 20 then gives 6; 21 does the same with 6 and 4 swapped. Codes 22 to 28 select fixed
        // actions, and other codes change nothing.
        default:
            {
                int nx = (int)( ( this.x >> 8 ) >> 4 );
                int ny = (int)( ( this.y >> 8 ) >> 4 );

                this.Actor_SetReferencePoint( nx, ny );

                int phb = this.Actor_GetPHB( nx, ny );

                switch( phb )
                {
                case 20:
                    if( action == 4 )
                    {
                        this.V[1] = 20;
                        this.anim.newAction = 10;
                    }
                    else
                    {
                        this.anim.newAction = 6;
                    }
                    break;

                case 21:
                    if( action == 6 )
                    {
                        this.V[1] = 20;
                        this.anim.newAction = 10;
                    }
                    else
                    {
                        this.anim.newAction = 4;
                    }
                    break;

                case 22:
                    this.anim.newAction = 8;
                    break;

                case 23:
                    this.anim.newAction = 2;
                    break;

                case 24:
                    this.anim.newAction = 9;
                    break;

                case 25:
                    this.anim.newAction = 7;
                    break;

                case 26:
                    this.anim.newAction = 3;
                    break;

                case 27:
                    this.anim.newAction = 1;
                    break;

                case 28:
                    this.anim.newAction = 5;
                    break;

                default:
                    break;
                }
            }

            break;
        }

        {
            Actor pFist;

            // A fist in action 1 that touches the platform is sent to action 3.
            for( int f = 0; f < 2; f++ )
            {
                pFist = Game.pFist[f];

                if( pFist.anim.curAction == 1 && pFist.Fist_CheckCollision( this ) )
                {
                    pFist.anim.newAction = 3;
                }
            }
        }
    }

    /**
     * Return phase of a fist: a touched actor stops it in action 5. Otherwise it keeps homing
     * while it is 12 to 480 pixels away on the side it was launched toward, and it is parked once
     * it gets closer, crosses to the other side or strays further.
     */
    void Fist_checkHitBackEnd()
    {
        Actor pRayman = Game.pRayman;

        if( this.actorReference != null )
        {
            this.dx = 0;
            this.anim.newAction = 5;
        }
        else
        {
            int ndx = (int)( this.x - pRayman.x );

            if( ndx < 0 )
            {
                ndx *= -1;
            }

            if( ( ndx >= 3072 ) &&
                ( ( ( this.stateFlag & 0x0001 ) != 0 ) || ( this.x <= pRayman.x ) ) &&
                ( ( ( this.stateFlag & 0x0001 ) == 0 ) || ( this.x >= pRayman.x ) ) &&
                ( ndx <= 122880 ) )
            {
                // Steer the fist back towards Rayman's height
                int ndy = (int)( pRayman.y - this.y );
                // The vertical correction grows with the height gap and shrinks with distance: gap
                // * 1024 / distance. Example: 10 pixels of gap at 50 pixels away gives 2560 * 1024
                // / 12800 = 204, about 0.8 pixel per tick added to dy.
                ndy = ( ndy * 1024 ) / ndx;

                this.dy += ndy;
            }
            else
            {
                // Parking writes curAction directly, so the fist is idle at once rather than after
                // the next animation step.
                this.stateFlag |= 0x0008;
                this.anim.curAction = 0;
            }
        }
    }

    void Fist_ai()
    {
        switch( this.anim.curAction )
        {
        case 1: // moving
                // actorReference is set by Fist_CheckCollision
            if( this.actorReference != null )
            {
                // Start hitting back
                this.dx = 0;
                this.anim.newAction = 3;
            }
            else
            {
                // Fist_launch gives a negative vX; once the model has brought it to zero or above,
                // the fist turns back (4).
                if( this.mmodel_vX >= 0 )
                {
                    this.anim.newAction = 4;
                }
                else
                {
                    // Still going out: turn back when hitting a solid tile
                    byte phb = Actor_GetPHB( (int)( ( this.x >> 8 ) >> 4 ), (int)( ( ( this.y >> 8 ) + this.colBox[1] ) >> 4 ) );

                    if( phb == 1 )
                    {
                        this.anim.newAction = 3;
                    }
                }
            }
            break;

        // Action 2 returns (4) when its animation ends; action 3 also steers back through
        // Fist_checkHitBackEnd every tick.
        case 2:
            if( Ani_CheckEnd() )
            {
                this.anim.newAction = 4;
            }

            break;

        case 3: // Hit back
            this.Fist_checkHitBackEnd();

            if( Ani_CheckEnd() )
            {
                this.anim.newAction = 4;
            }

            break;

        case 4:
            // While returning (4) it keeps steering until parked.
            this.Fist_checkHitBackEnd();
            break;

        case 5:
            if( Ani_CheckEnd() )
            {
                this.anim.newAction = 4;
            }

            break;
        }

        // Cleared every tick, so the next Fist_CheckCollision result starts fresh.
        this.actorReference = null;
    }

    /**
     * Starts a fist beside the key-driven actor. ndir replaces the mirror bits, and the
     * (short)(byte) cast keeps only the low byte of the flags.
     */
    void Fist_launch( int ndir, int energy )
    {
        int offsetX;
        Actor pRayman = Game.pRayman;

        // Replace the flip bits with the launch direction
        this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | ndir ); 

        // With the key-driven actor's bit 0x0001 clear, the fist starts 4 pixels (1024) to its
        // left and that actor's facing counter is snapped to -2; with the bit set, 4 pixels right
        // and +2.
        if( ( pRayman.stateFlag & 0x0001 ) == 0 )
        {
            pRayman.xDirectionConfirmed = false;
            pRayman.xDirectionConfirmationCounter = -2;
            offsetX = -1024;
        }
        else
        {
            pRayman.xDirectionConfirmed = true;
            pRayman.xDirectionConfirmationCounter = 2;
            offsetX = 1024;
        }
        
        // Energy is capped at 11520, the value that 20 charge ticks reach.
        if( energy > 11520 ) {
            energy = 11520;
        }

        this.mmodel_vX = (short) ( -energy );
        
        int n_damage = 1;
        int energy_factor = 4800 / n_damage;

        // Damage is 2 plus one per full 4800 above 6720: 6720 and 8640 give 2, 11520 gives 3. It
        // is stored at this actor's fist_top.
        fist_energy[ fist_top ] = ( 2 + ( energy - 6720 ) / energy_factor );

        this.dy = this.dx = 0;
        // The start point adds the key-driven actor's pending dx and subtracts its dy.
        this.x = pRayman.x + ( pRayman.dx ) + offsetX;
        this.y = pRayman.y - pRayman.dy;

        // Clearing 0x0008 marks the fist as out, so getAvailableFist skips it and collisions
        // count.
        this.stateFlag &= ~0x0008;

        this.anim.newAction = 1;
    }

    /**
     * A parked fist never collides; a hit records the target for Fist_ai to handle on its next
     * tick.
     */
    boolean Fist_CheckCollision( Actor des )
    {
        if( ( this.stateFlag & 0x0008 ) != 0 )
        {
            return false;
        }

        if( this.GameObj_checkCollision( des ) )
        {
            this.actorReference = des;
            return true;
        }

        return false;
    }

    /**
     * The first parked fist, fist 0 before fist 1, or -1 when both are out.
     */
    int getAvailableFist()
    {
        if ((Game.pFist[0].stateFlag & 0x0008) != 0) {
            return 0;
        }

        if ((Game.pFist[1].stateFlag & 0x0008) != 0) {
            return 1;
        }

        return -1;
    }

    /**
     * Level sign. In 0 and 2 it links itself to the key-driven actor while they overlap; in 1 it
     * waits to be unlocked; in 3 it links only while that actor is in one of the listed actions; 4
     * plays the unlock and moves to 2.
     */
    void LevelSign_ai()
    {
        switch( this.anim.curAction )
        {
        case 0:
        case 2:
            if( this.GameObj_checkCollision( Game.pRayman ) ) {
                Game.pRayman.actorReference = this;
            }
            else if (Game.pRayman.actorReference == this) {
                Game.pRayman.actorReference = null;
            }
            break;

        case 1:
            // Unlocks for level numbers up to 8 that do not exceed the unlocked level, or for any
            // level once the low byte of s_iLumsTaken is at least 140 and 12 cages are open.
            if( ( this.V[0] <= 8 && this.V[0] <= Game.m_gameFrame_unlockedLevel ) || 
                ( ( Game.s_iLumsTaken & 0xFF ) >= 140 && Game.s_iCageOpened >= 12 ) )
            {
                this.anim.newAction = 4;
            }
            break;

        case 3:

            int raymanAction = Game.pRayman.anim.curAction;

            if( this.GameObj_checkCollision( Game.pRayman ) &&
                ( ( raymanAction == 0 ) || ( raymanAction == 2 ) || ( raymanAction == 4 ) || ( raymanAction == 3 ) || ( raymanAction == 5 ) || ( raymanAction == 6 ) || ( raymanAction == 15 ) || ( raymanAction == 16 ) || ( raymanAction == 13 ) || ( raymanAction == 39 ) || ( raymanAction == 40 ) ) )
            {
                if( Game.pRayman.actorReference != this )
                {
                    Game.pRayman.actorReference = this;
                    // Set on first contact only, not on every tick of overlap.
                    Game.m_iGlobalTicker = 21;
                }
            }
            else if (Game.pRayman.actorReference == this) {
                Game.pRayman.actorReference = null;
            }

            break;

        case 4:
            if( Ani_CheckEnd() )
            {
                this.anim.newAction = 2;
            }

            break;
        }
    }

    /**
     * Level post: touching it in action 0 or 2 calls Actor_Death, which for this type only
     * succeeds when it is the last counted actor; s_iLeftToDie then drops to 0, and Rayman_ai
     * starts the next-level action 38.
     */
    void LevelPost_ai()
    {
        switch( this.anim.curAction )
        {
        case 0:
            if( ( this.GameObj_checkCollision( Game.pRayman ) ) && ( Game.pRayman.anim.curAction == 0 || Game.pRayman.anim.curAction == 2 ) ) {
                this.Actor_Death();
            }
            break;
        }
    }

    /**
     * Pirate bullet: parked when off camera or after it hurts the key-driven actor.
     */
    void Bullet_ai()
    {
        // If the bullet gets out of screen then don't process it anymore
        if( !GameMidlet.Instance_Game.Camera_IsVisible( this ) )
        {
            this.stateFlag |= 0x0008;
        }

        if( this.GameObj_checkCollision( Game.pRayman ) )
        {
            Game.pRayman.doDamage();
            this.stateFlag |= 0x0008;
        }
    }

    /**
     * Pirate. Without floor below it falls under model 10, gaining one pixel per tick each tick up
     * to seven. The action machine then shoots from the pattern (high shot in 1, low in 3),
     * recovers in 5 and dies in 6. Last, unless dying, it takes fist hits under a cooldown or
     * hurts on contact.
     */
    void Pirate_ai()
    {
        Actor bullet;
        boolean pirateHit;

        if( !checkFloor() )
        {
            this.mmodel_fY = 1792;
            this.mmodel_aY = 256;
            this.mmodel_type = 10;
        }
        else
        {
            this.mmodel_type = 0;
        }

        switch( this.anim.curAction )
        {
        case 0:
            if( ( Game.pRayman.stateFlag & 0x0008 ) == 0 )
            {
                // V[2] holds the shooting pattern as bits and V[3] the countdown.
                // Every 15 ticks the next bits decide whether to shoot high (0x10000)
                // or low (bit 0), then the pattern is shifted.
                if( ( this.V[3] % 15 ) == 0 )
                {
                    if( ( this.V[2] & 0x10000 ) != 0 )
                    {
                        this.anim.newAction = 1;
                        this.V[3] -= 15;
                    }
                    else if( ( this.V[2] & 0x1 ) != 0 )
                    {
                        this.anim.newAction = 3;
                        this.V[3] -= 15;
                    }
                    else
                    {
                        // A slot with neither bit still uses one tick, so an empty slot lasts 15
                        // ticks: 240 becomes 239, and the next decision comes at 225.
                        this.V[3]--;
                    }

                    this.V[2] >>= 1;
                }
                else
                {
                    this.V[3]--;
                }

                // In order to reset the throwing sequence once it has been processed completely
                if( this.V[3] <= 0 )
                {
                    // Reloads the pattern and countdown from the constructor snapshot, so the
                    // sequence loops.
                    this.V[2] = this.m_iInitV[2];
                    this.V[3] = this.m_iInitV[3]; 
                }
            }
            break;

        case 1:
            if( Ani_CheckEnd() )
            {
                // The bullet is the actor picked by V[0]. Its speed sign is turned to match the
                // pirate's facing (negative when unflipped), and it appears 40 pixels to that side
                // and 46 pixels up, plus this tick's move.
                bullet = GameMidlet.Instance_Game.actors[this.V[0]];

                if( ( ( ( this.stateFlag & 0x0001 ) == 0 ) && ( bullet.mmodel_vX > 0 ) ) ||
                    ( ( ( this.stateFlag & 0x0001 ) != 0 ) && ( bullet.mmodel_vX < 0 ) ) ) {
                    bullet.mmodel_vX = (short)-bullet.mmodel_vX;
                }

                bullet.x = this.x - ( 10240 * ( ( ( this.stateFlag & 0x0001 ) == 0 ) ? 1 : -1 ) ) + this.dx;
                bullet.y = this.y - 11776 + this.dy;

                // Clearing 0x0008 marks the bullet active.
                bullet.stateFlag &= ~0x0008;

                // V[4] = 0 lifts any hit cooldown.
                this.V[4] = 0;
                this.anim.newAction = 2;
            }

            break;

        case 2:
            if( Ani_CheckEnd() )
            {
                this.anim.newAction = 0;
            }
            break;

        case 3:
            if( Ani_CheckEnd() )
            {
                bullet = GameMidlet.Instance_Game.actors[this.V[0]];

                if( ( ( ( this.stateFlag & 0x0001 ) == 0 ) && ( bullet.mmodel_vX > 0 ) ) ||
                    ( ( ( this.stateFlag & 0x0001 ) != 0 ) && ( bullet.mmodel_vX < 0 ) ) ) {
                    bullet.mmodel_vX = (short)-bullet.mmodel_vX;
                }

                bullet.x = this.x - ( 10240 * ( ( ( this.stateFlag & 0x0001 ) == 0 ) ? 1 : -1 ) ) + this.dx;
                // The low shot starts 20 pixels up instead of 46.
                bullet.y = this.y - 5120 + this.dy;
        
                bullet.stateFlag &= ~0x0008;

                this.V[4] = 0;
                this.anim.newAction = 4;
            }
            break;

        case 4:
            if( Ani_CheckEnd() )
            {
                this.anim.newAction = 0;
            }
            break;

        case 5:
            if( Ani_CheckEnd() )
            {
                {
                    // After a hurt animation the countdown is rounded down to a multiple of 15
                    // (232 becomes 225), and up to 16 empty pattern slots are skipped, so the next
                    // tick in action 0 makes a shooting decision.
                    while( ( this.V[3] % 15 != 0 ) )
                    {
                        this.V[3]--;
                    }

                    for( int i = 0; i < 16; i++ )
                    {
                        if( ( this.V[2] & 0x10000 ) != 0 )
                        {
                            break;
                        }
                        else if( ( this.V[2] & 0x1 ) != 0 )
                        {
                            break;
                        }

                        this.V[2] >>= 1;
                        this.V[3] -= 15;

                        if( this.V[3] == 0 )
                        {
                            this.V[2] = this.m_iInitV[2];
                            this.V[3] = this.m_iInitV[3]; 
                        }
                    }
                }
    
                this.anim.newAction = 0;
            }
            break;

        case 6:
            if( Ani_CheckEnd() )
            {
                // Flag 0x0020 makes it set 0x0040 instead of calling Actor_Death; either way the
                // method returns before the hit checks.
                if( ( this.stateFlag & 0x0020 ) != 0 )
                {
                    this.stateFlag |= 0x0040;
                }
                else
                {
                    this.Actor_Death();
                }
            }

            return;
        }

        pirateHit = false;

        // While V[4] is above zero it counts down instead of testing fists, and draw() blinks the
        // pirate on odd values.
        if( this.V[4] == 0 )
        {
            for( int f = 0; f < 2; f++ )
            {
                pirateHit = Game.pFist[f].Fist_CheckCollision( this );

                if( pirateHit )
                {
                    break;
                }
            }
        }
        else
        {
            this.V[4]--;
        }

        if( pirateHit )
        {
            // Health drops by the fist damage from fist_energy; above zero the pirate recoils with
            // a 50-tick cooldown, otherwise it dies.
            this.V[1] -= fist_energy[fist_top];

            if( this.V[1] > 0 )
            {
                this.anim.newAction = 5;
                this.V[4] = 50;
                GameMidlet.Instance_Game.PlaySound( 26, true );
            }
            else
            {
                this.anim.newAction = 6;
                GameMidlet.Instance_Game.PlaySound( 25, true );
            }
        }
        else
        {
            if( this.GameObj_checkCollision( Game.pRayman ) )
            {
                Game.pRayman.doDamage();

                // When the two face opposite ways (mirror bits differ), the key-driven actor's
                // horizontal motion is stopped too.
                if( ( ( ( this.stateFlag & 0x0001 ) == 0 ) && ( ( Game.pRayman.stateFlag & 0x0001 ) != 0 ) ) ||
                    ( ( ( this.stateFlag & 0x0001 ) != 0 ) && ( ( Game.pRayman.stateFlag & 0x0001 ) == 0 ) ) )
                {
                    Game.pRayman.mmodel_vX = 0;
                    Game.pRayman.dx = 0;
                }
            }
        }
    }

    /**
     * True when a tile with code 1 or 31 lies within standing height above the key-driven actor's
     * tile. The height is byte 3 of the first frame of action 0 of animation type 0, rounded up to
     * whole tiles: -40 gives 2 full tiles plus a remainder, so 3 tiles are checked.
     */
    boolean checkCeilingStandUp()
    {
        int tilePosX = (int)( ( this.x >> 8 ) >> 4 );
        int tilePosY = (int)( ( this.y >> 8 ) >> 4 );

        // Height of the standing frame, rounded up to whole tiles
        int height = aniData[0].frames[aniData[0].actions[0][1]][3];
        int heightInTiles = Math.abs( height / 16 );

        if( ( height % 16 ) != 0 )
        {
           heightInTiles++;
        }

        byte phb;

        for( int i = 1; i <= heightInTiles; i++ )
        {
            phb = Actor_GetPHB( tilePosX, tilePosY - i );

            if( phb == 1 || phb == 31 )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a jump (action 7). A positive vX sets mirror bit 0x0001 and a negative one clears it.
     * When checkClimb holds, the speed is set outright; otherwise it is added to the current
     * speed; either way it is clamped to 7 pixels per tick. Example: vX 1792 with a current -512
     * gives -2304, clamped to -1792.
     */
    void jumpUp( int vX, int deltaX )
    {
		// Jumping off a platform unlinks it and adds 2 pixels per tick of upward speed.
		if( this.actorReference != null )
		{
			if( ( this.actorReference.objType == 11 ) || ( this.actorReference.objType == 10 ) )
            {
				this.actorReference = null;
                this.dy -= 512;
            }
		}

        if( vX > 0 )
        {
            if( checkClimb() )
            {
                this.mmodel_vX = (short)-( vX - deltaX );
            }
            else
            {
                this.mmodel_vX -= vX - deltaX;
            }

            this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
        }
        else if( vX < 0 )
        {
            if( checkClimb() )
            {
                this.mmodel_vX = (short)( vX + deltaX );
            }
            else
            {
                this.mmodel_vX += vX + deltaX;
            }

            this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
        }
        else
        {
            // With no direction, deltaX alone sets the speed, negated when a mirror bit is set.
            this.mmodel_vX = (short)( ( this.stateFlag & 0x0005 ) != 0 ? -deltaX : deltaX );
        }

        this.anim.newAction = 7;

        if( this.mmodel_vX > 1792 )
        {
            this.mmodel_vX = 1792;
        }
        else if( this.mmodel_vX < -1792 )
        {
            this.mmodel_vX = -1792;
        }

        // V[16] records the take-off height in pixels for checkCamera; V[15] = 0 ends climbing.
        this.V[16] = (int)( this.y >> 8 );

        this.V[15] = 0;
        this.mmodel_aX = 0;
    }

    /**
     * Enters flight (action 9) only when V[0] bit 0x0002 allows it, then clears the bit; Rayman_ai
     * sets it again on landing, hanging, roof hanging or climbing. vX 0 keeps speed and facing,
     * and V[6] restarts the count that ends an unpowered flight.
     */
    void startFly( int vX )
    {
        if( ( this.V[0] & 0x0002 ) != 0x0002 )
        {
            return;
        }

        this.anim.newAction = 9;
        this.mmodel_aX = 0;

        if( vX > 0 )
        {
            this.mmodel_vX = (short)-vX;
            this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
        }
        else if( vX < 0 )
        {
            this.mmodel_vX = (short)vX;
            this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
        }

        this.V[6] = 0;
        this.V[0] &= ~0x0002;
    }

    /**
     * Turns key state into actions for the key-driven actor: V[3] holds keys down, V[4] keys
     * pressed this tick and V[5] keys released, as loaded by Rayman_ai. Bits as used: 0x0004 up,
     * 0x0100 down, 0x0010 left, 0x0040 right, 0x0002 and 0x0008 the up diagonals, 0x0080 and
     * 0x0200 the down diagonals, 0x0020 fire; 0x000E is any up key.
     */
    void handleKeyEvent()
    {
        int action = this.anim.curAction;
        int bug = -1;

        // Any exception inside is caught and printed to standard output, and the tick carries on.
        try {

        switch( action )
        {
        case 0:
        case 12:
        case 39:
        case 40:

            // Standing, landed or idle. With no key held or pressed, the vertical facing goes back
            // to undecided.
            if( ( this.V[3] == 0 ) && ( this.V[4] == 0 ) )
            {
                this.yDirectionConfirmed = 0;
                this.yDirectionConfirmationCounter = 0;
            }

            // A jump needs an up key both held and pressed this tick.
            if( ( ( this.V[3] & 0x000E ) != 0 ) && ( ( this.V[4] & 0x000E ) != 0 ) )
            {
                if( ( this.V[4] & 0x0004 ) != 0 )
                {
                    jumpUp( 0, 0 );
                }
                else if( ( this.V[4] & 0x0002 ) != 0 )
                {
                    jumpUp( -1792, 0 );
                }
                else if( ( this.V[4] & 0x0008 ) != 0 )
                {
                    jumpUp( +1792, 0 );
                }
            }

            if( ( this.V[3] & 0x0100 ) != 0 )
            {
                this.anim.newAction = 3;
            }

            /*
             * Special:
             * Checks if Rayman is turning before walking in a new direction
             * using xDirectionConfirmationCounter & xDirectionConfirmed
             */

            if( ( this.V[3] & 0x0010 ) != 0 )
            {
                // Holding left walks (action 2) once facing left is confirmed by a counter below
                // -1. Until then it only faces left and counts down, or confirms at once when
                // riding a platform that moves only vertically.
                if( ( ( this.stateFlag & 0x0001 ) == 0 ) && ( this.xDirectionConfirmationCounter < -1 ) )
                {
                    this.anim.newAction = 2;
                }
                else
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );

                    if( ( this.actorReference != null ) && ( ( this.actorReference.objType == 11 ) || ( this.actorReference.objType == 10 ) ) && ( this.actorReference.dy != 0 ) && ( this.actorReference.dx == 0 ) )
                    {
                        this.xDirectionConfirmed = false;
                        this.xDirectionConfirmationCounter = -2;
                    }
                    else
                    {
                        this.xDirectionConfirmationCounter--;
                    }
                }
            }

            if( ( this.V[3] & 0x0040 ) != 0 )
            {
                // Holding right mirrors this with the counter above +1 and bit 0x0001 set.
                if( ( ( this.stateFlag & 0x0001 ) != 0 ) && ( this.xDirectionConfirmationCounter > 1 ) )
                {
                    this.anim.newAction = 2;
                }
                else
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );

                    if( ( this.actorReference != null ) && ( ( this.actorReference.objType == 11 ) || ( this.actorReference.objType == 10 ) ) && ( this.actorReference.dy != 0 ) && ( this.actorReference.dx == 0 ) )
                    {
                        this.xDirectionConfirmed = true;
                        this.xDirectionConfirmationCounter = 2;
                    }
                    else
                    {
                        this.xDirectionConfirmationCounter++;
                    }
                }
            }

            if( ( this.V[3] & 0x0080 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                this.anim.newAction = 3;
            }

            if( ( this.V[3] & 0x0200 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                this.anim.newAction = 3;
            }

            if( ( this.V[4] & 0x0020 ) != 0 )
            {
                // Level sign: enter the level
                if( ( this.actorReference != null ) && ( this.actorReference.objType == 6 ) &&
                    ( ( this.actorReference.anim.curAction == 2 ) || ( this.actorReference.anim.curAction == 0 ) ) )
                {
                    if( ( this.actorReference.anim.curAction == 2 ) || ( this.actorReference.anim.curAction == 0 ) )
                    {
                        GameMidlet.Instance_Game.PlaySound( 29, true );
                    }

                    this.anim.newAction = 37;
                }
                else
                {
                    // Otherwise fire starts a charge (action 15) with the first parked fist and
                    // resets its hold count; with both fists out nothing happens.
                    this.fist_top = this.getAvailableFist();

                    if( this.fist_top != -1 )
                    {
                        this.anim.newAction = 15;
                        this.fist_time[this.fist_top] = 0;
                    }
                }
            }
            
            // V[10] counts ticks with no key pressed; past 75, Rayman_ai plays an idle animation.
            if( this.V[4] == 0 )
            {
                this.V[10]++;
            }
            else
            {
                this.V[10] = 0;
            }

            break;

        // Walking (2): held side keys set facing. In priority order, pressing up jumps straight,
        // down goes to 3, the up diagonals jump with deltaX = -mmodel_vX, the down diagonals go to
        // 3 facing that way, and releasing both side keys stops (0).
        case 2:
            if( ( this.V[3] & 0x0010 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
            }
            else
            {
                if( ( this.V[3] & 0x0040 ) != 0 )
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                }
            }

            if( ( this.V[4] & 0x0004 ) != 0 )
            {
                jumpUp( 0, 0 );
            }
            else if( ( this.V[4] & ( 1 << 8 ) ) != 0 )
            {
            	this.anim.newAction = 3;
            }
            else if( ( this.V[4] & 0x0008 ) != 0 )
            {
                jumpUp( 1792, -this.mmodel_vX );
            }
            else if( ( this.V[4] & 0x0002 ) != 0 )
            {
                jumpUp( -1792, -this.mmodel_vX );
            }
            else if( ( this.V[4] & 0x0080 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                this.anim.newAction = 3;
            }
            else if( ( this.V[4] & 0x0200 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                this.anim.newAction = 3;
            }
            else if( ( ( this.V[3] & 0x0040 ) == 0 ) && ( ( this.V[3] & 0x0010 ) == 0 ) )
            {
                this.anim.newAction = 0;

            }

            if( ( this.V[4] & 0x0020 ) != 0 )
            {
                this.fist_top = this.getAvailableFist();

                if( this.fist_top != -1 )
                {
                    this.anim.newAction = 15;
                    this.fist_time[this.fist_top] = 0;
                }
            }
            
            break;

        // Action 4: a left or right key, plain or down-diagonal, starts action 5 facing that way.
        // With neither down nor down-diagonal keys held it stands up (6), unless
        // checkCeilingStandUp finds a ceiling.
        case 4:
            if( ( ( this.V[3] & 0x0010 ) != 0 ) || ( ( this.V[3] & 0x0080 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                this.anim.newAction = 5;
            }
            else if( ( ( this.V[3] & 0x40 ) != 0 ) || ( ( this.V[3] & 0x200 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                this.anim.newAction = 5;
            }

            if( ( ( ( this.V[3] & 0x100 ) == 0 ) && ( ( this.V[3] & 0x80 ) == 0 ) ) && ( ( this.V[3] & 0x200 ) == 0 ) &&
                ( !checkCeilingStandUp() ) )
            {
                this.anim.newAction = 6;
            }

            break;

        // Action 5: down-diagonal keys set facing, plain down goes back to 4, and with no down key
        // it stands up or stays low depending on the ceiling.
        case 5:
            if( ( this.V[3] & 0x80 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
            }
            else
            {
                if( ( this.V[3] & 0x200 ) != 0 )
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                }
                else if( ( this.V[3] & 0x100 ) != 0 )
                {
                    this.anim.newAction = 4;
                }
            }

            // No down key held: stand up unless the ceiling is too low
            if( ( ( ( this.V[3] & 0x100 ) == 0 ) && ( ( this.V[3] & 0x80 ) == 0 ) ) && ( ( this.V[3] & 0x200 ) == 0 ) )
            {
                if( !checkCeilingStandUp() )
                {
                    this.anim.newAction = 6;
                }
                else
                {
                    this.anim.newAction = 4;
                }
            }

            break;

        // Action 6: fire starts a charge only if the ceiling allows standing, and it uses the
        // fist_top left from earlier.
        case 6:
            if( ( this.V[4] & 0x0020 ) != 0 )
            {
                if( !checkCeilingStandUp() )
                {
                    this.anim.newAction = 15;

                    if( this.fist_top != -1 )
                    {
                        this.fist_time[this.fist_top] = 0;
                    }
                }
            }
            
            break;

        // Jump start (7): coming from a ledge hang (28 or 29) adds one pixel per tick of upward
        // speed and sets V[9] so high that case 8's boost never applies; otherwise V[9] starts the
        // boost count at 0.
        case 7:
            if( ( this.anim.oldAction == 28 ) || ( this.anim.oldAction == 29 ) )
            {
                this.mmodel_vY -= 256;
                this.V[9] = 0x7FFFFFF;
            }
            else
            {
                this.V[9] = 0;
            }

            break;

        // Airborne (8): a pressed up key starts flight with that horizontal push.
        case 8:
            if( ( this.V[4] & 0x04 ) != 0 )
            {
                if( this.mmodel_vX < 0)
                {
                    this.mmodel_vX = 0;
                }

                this.mmodel_vY = this.mmodel_aY = 0;

                this.startFly( 0 );
            }
            else if( ( this.V[4] & 0x08 ) != 0 )
            {
                this.mmodel_vY = this.mmodel_aY = 0;
                this.startFly( 1792 );
            }
            else if( ( this.V[4] & 0x02 ) != 0 )
            {
                this.mmodel_vY = this.mmodel_aY = 0;
                this.startFly( -1792 );
            }

            // Holding an up key during the first 8 ticks adds 153 of upward speed per tick, about
            // 4.8 pixels per tick in total.
            if( ( ( this.V[3] & 0x04 ) != 0 ) || ( ( this.V[3] & 0x02 ) != 0 ) || ( ( this.V[3] & 0x08 ) != 0 ) )
            {
                if( this.V[9]++ < 8 )
                {
                    this.mmodel_vY -= 153;
                }
            }
            
            // Side keys set facing and move the stored speed by 256 a tick toward -1792; step()
            // mirrors it, so the actor moves the way it faces.
            if( ( ( this.V[3] & 0x10 ) != 0 ) || ( ( this.V[3] & 0x02 ) != 0 ) || ( ( this.V[3] & 0x080 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );

                if( this.mmodel_vX > -1792 ) {
                    this.mmodel_vX -= 256;

                    if( this.mmodel_vX < -1792 ) {
                        this.mmodel_vX = -1792;
                    }
                }
            }
            else if( ( ( this.V[3] & 0x040 ) != 0 ) || ( ( this.V[3] & 0x08 ) != 0 ) || ( ( this.V[3] & 0x200 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );

                if( this.mmodel_vX > -1792 ) {
                    this.mmodel_vX -= 256;

                    if( this.mmodel_vX < -1792 ) {
                        this.mmodel_vX = -1792;
                    }
                }
            }

            // Fire in the air throws at once with energy 8640 (damage 2) and plays action 10.
            if( ( this.V[4] & 0x20 ) != 0 )
            {
                this.fist_top = this.getAvailableFist();

                if( this.fist_top != -1 )
                {
                    this.anim.newAction = 10;
                    Game.pFist[this.fist_top].Fist_launch( this.stateFlag & 0x0001, 8640 );
                }
            }
            
            break;

        // Flight (9).
        case 9:
            // With V[7] set by the powered pickup, up keys climb at 2 pixels per tick; otherwise
            // the actor sinks, its speed rising one pixel per tick up to 2.
            if( this.V[7] != 0 )
            {
                if( ( ( this.V[3] & 4 ) != 0 ) || ( ( this.V[3] & 2 ) != 0 ) || ( ( this.V[3] & 8 ) != 0 ) )
                {
                    this.mmodel_vY = -512;
                }
                else
                {
                    if( this.mmodel_vY < 0 )
                    {
                        this.mmodel_vY = 0;
                    }

                    this.mmodel_vY += 256;

                    if( this.mmodel_vY > 512 )
                    {
                        this.mmodel_vY = 512;
                    }
                }
            }

            if( ( ( this.V[3] & 0x10 ) != 0 ) || ( ( this.V[3] & 2 ) != 0 ) || ( ( this.V[3] & 0x080 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );

                // The flight speed limit is 896, half that of a jump.
                if( this.mmodel_vX > -896 ) {
                    this.mmodel_vX -= 256;

                    if( this.mmodel_vX < -896 ) {
                        this.mmodel_vX = -896;
                    }
                }
            }
            else if( ( ( this.V[3] & 0x040 ) != 0 ) || ( ( this.V[3] & 0x08 ) != 0 ) || ( ( this.V[3] & 0x200 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );

                if( this.mmodel_vX > -896 ) {
                    this.mmodel_vX -= 256;

                    if( this.mmodel_vX < -896 ) {
                        this.mmodel_vX = -896;
                    }
                }
            }

            if( ( ( this.V[3] & 0x10 ) == 0 ) && ( ( this.V[3] & 2 ) == 0 ) &&
                ( ( this.V[3] & 0x080 ) == 0 ) && ( ( this.V[3] & 0x040 ) == 0 ) &&
                ( ( this.V[3] & 0x08 ) == 0 ) && ( ( this.V[3] & 0x200 ) == 0 ) )
            {
                this.mmodel_vX = 0;
            }

            // After up keys are released, powered flight holds its height for 5 ticks (V[8])
            // before sinking.
            if( ( ( this.V[3] & 4 ) != 0 ) || ( ( this.V[3] & 2 ) != 0 ) || ( ( this.V[3] & 8 ) != 0 ) )
            {
                this.V[8] = 0;
            }
            else
            {
                if( ( this.V[7] != 0 ) && ( this.V[8]++ < 5 ) )
                {
                    this.mmodel_vY = 0;
                    this.dy = 0;
                }
            }
            
            if( ( this.V[4] & 0x20 ) != 0 )
            {
                this.fist_top = this.getAvailableFist();
            
                if( this.fist_top != -1 )
                {
                    // Powered flight charges a throw (34) instead of throwing at once.
                    if( this.V[7] != 0 )
                    {
                        this.anim.newAction = 34;
                    }
                    else
                    {
                        this.anim.newAction = 10;
                        Game.pFist[this.fist_top].Fist_launch( this.stateFlag & 0x0001, 8640 );
                    }
                }
            }
            
            break;

        // Action 11: the same steering as case 8 without the up-key boost, and a pressed up key
        // starts flight.
        case 11:
            if( ( this.V[4] & 0x04 ) != 0 )
            {
                this.startFly( 0 );
            }
            else if( ( this.V[4] & 8 ) != 0 )
            {
                this.startFly( 1792 );
            }
            else if( ( this.V[4] & 2 ) != 0 )
            {
                this.startFly( -1792 );
            }

            if( ( ( this.V[3] & 0x10 ) != 0 ) || ( ( this.V[3] & 2 ) != 0 ) || ( ( this.V[3] & 0x80 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );

                if( this.mmodel_vX > -1792 ) {
                    this.mmodel_vX -= 256;

                    if( this.mmodel_vX < -1792 ) {
                        this.mmodel_vX = -1792;
                    }
                }
            }
            else if( ( ( this.V[3] & 0x040 ) != 0 ) || ( ( this.V[3] & 0x08 ) != 0 ) || ( ( this.V[3] & 0x200 ) != 0 ) )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );    

                if( this.mmodel_vX > -1792 )
                {
                    this.mmodel_vX -= 256;

                    if( this.mmodel_vX < -1792 )
                    {
                        this.mmodel_vX = -1792;
                    }
                }
            }

            if( ( this.V[4] & 0x20 ) != 0 )
            {
                this.fist_top = this.getAvailableFist();
            
                if( this.fist_top != -1 )
                {
                    this.anim.newAction = 10;
                    Game.pFist[this.fist_top].Fist_launch( this.stateFlag & 0x0001, 8640 );
                }
            }
            
            break;

        // Action 13: the first matching key in this chain decides the next action.
        case 13:
            if( ( this.V[4] & 0x4 ) != 0 )
                jumpUp( 0, 0 );
            else if( ( this.V[3] & 0x100 ) != 0 )
                this.anim.newAction = 3;
            else if( ( this.V[4] & 0x10 ) != 0 ) {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                this.anim.newAction = 2;
            }
            else if( ( this.V[4] & 0x40 ) != 0 ) {
                this.anim.newAction = 2;
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
            }
            else if( ( this.V[4] & 0x8 ) != 0 )
                jumpUp( 1792, 0 );
            else if( ( this.V[4] & 0x2 ) != 0 )
                jumpUp( -1792, 0 );
            else if( ( this.V[4] & 0x80 ) != 0 ) {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                this.anim.newAction = 3;
            }
            else if( ( this.V[4] & 0x200 ) != 0 ) {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                this.anim.newAction = 3;
            }

            break;

        // Charging (15, 16): releasing fire throws with energy fist_time * 240 + 6720. Example: 10
        // ticks give 9120, damage 2.
        case 15:
            if( ( this.V[5] & 0x20 ) != 0 )
            {
                this.anim.newAction = 13;
                this.fist_top = this.getAvailableFist();

                if( this.fist_top != -1 )
                {
                    Game.pFist[this.fist_top].Fist_launch( this.stateFlag & 0x01, ( this.fist_time[this.fist_top] * 240 ) + 6720 );
                }
            }

            break;

        case 16:
            if( ( this.V[5] & 0x20 ) != 0 )
            {
                this.anim.newAction = 13;
                this.fist_top = this.getAvailableFist();

                if( this.fist_top != -1 )
                {
                    Game.pFist[this.fist_top].Fist_launch( this.stateFlag & 0x01, ( this.fist_time[this.fist_top] * 240 ) + 6720 );
                }
            }

            bug = 8;
    
            break;

        // Climbing (17). Entering from an air action resets the vertical facing, and firing needs
        // fist 0 parked. For each held direction checkClimbJump tests the tile that way: pressing
        // the key with space there leaves the climb (jump, drop or side step), while holding it
        // against no space switches to the matching blocked pose 18 to 22.
        case 17:
            if( ( this.anim.oldAction == 11 ) || ( this.anim.oldAction == 9 ) ||
                ( this.anim.oldAction == 7 ) || ( this.anim.oldAction == 8 ) || (this.anim.oldAction == 10 ) )
            {
                this.yDirectionConfirmed = 0;
                this.yDirectionConfirmationCounter = 0;
            }
            
            if( ( ( this.V[4] & 0x20 ) != 0 ) &&
                ( ( this.fist_top = this.getAvailableFist() ) != -1 ) && ( ( Game.pFist[0].stateFlag & 0x0008 ) != 0 ) )
            {
                this.anim.newAction = 25;
                this.fist_time[this.fist_top] = 0;
                return;
            }

            if( ( this.V[3] & 4 ) != 0 )
            {
                boolean b = checkClimbJump( 4 );

                if( ( this.V[4] & 4 ) != 0 )
                {
                    if( b )
                    {
                        // Leaving at the top lifts the actor 16 pixels before the jump.
                        this.y -= 4096;
                        jumpUp( 0, 0 );
                    }
                }
                else
                {
                    if( !b )
                    {
                        this.anim.newAction = 18;
                    }
                }
            }

            if( ( this.V[3] & 0x100 ) != 0 )
            {
                boolean b = checkClimbJump( 8 );

                if( ( this.V[4] & 0x100 ) != 0 )
                {
                    if( b )
                    {
                        this.anim.newAction = 11;
                        this.V[15] = 0;
                        // Dropping off moves 24 pixels down and clears the climb marker V[15].
                        this.y += 6144;
                    }
                }
                else
                {
                    if( !b )
                    {
                        this.anim.newAction = 20;
                    }
                }
            }

            if( ( this.V[3] & 0x10 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                boolean b = checkClimbJump( 1 );

                if( ( this.V[4] & 0x10 ) != 0 )
                {
                    if( b )
                    {
                        this.xDirectionConfirmationCounter -= 2;
                    }
                }
                else
                {
                    if( !b )
                    {
                        this.anim.newAction = 22;
                    }
                }
            }

            if( ( this.V[3] & 0x40 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                boolean b = checkClimbJump( 2 );

                if( ( this.V[4] & 0x40 ) != 0 )
                {
                    if( b )
                    {
                        this.xDirectionConfirmationCounter += 2;
                    }
                }
                else
                {
                    if ( !b )
                    {
                        this.anim.newAction = 22;
                    }
                }
            }
            
            if( ( this.V[3] & 8 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                boolean b = checkClimbJump( 6 );

                if( ( this.V[4] & 8 ) != 0 )
                {
                    if( b )
                    {
                        this.y -= 4096;
                        this.x += 4096;

                        // A diagonal jump near the map's right border (background width in tiles
                        // times 16) is clamped inside it and becomes a straight jump.
                        if( ( this.x + ( this.colBox[2] << 8 ) ) > ( ( GameMidlet.Instance_Game.m_sBackgroundWidth << 4 ) << 8 ) )
                        {
                            this.x = ( ( ( GameMidlet.Instance_Game.m_sBackgroundWidth << 4 ) - ( this.colBox[2] + 2 ) ) << 8 );
                            jumpUp( 0, 0 );
                        }
                        else
                        {
                            jumpUp( 1792, 0 );
                        }
                    }
                }
                else
                {
                    if( !b )
                    {
                        this.anim.newAction = 19;
                    }
                }
            }
            
            if( ( this.V[3] & 2 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                boolean b = checkClimbJump( 5 );

                if( ( this.V[4] & 2 ) != 0 )
                {
                    if( b )
                    {
                        this.x -= 4096;
                        this.y -= 4096;

                        // Likewise at the left border, pixel 0.
                        if( ( this.x + ( this.colBox[0] << 8 ) ) < ( 0 ) )
                        {
                            this.x = (-this.colBox[0] << 8);
                            jumpUp( 0, 0 );
                        }
                        else
                        {
                            jumpUp( -1792, 0 );
                        }
                    }
                }
                else
                {
                    if( !b )
                    {
                        this.anim.newAction = 19;
                    }
                }
            }
                
            if( ( this.V[3] & 0x200 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                boolean bDown = checkClimbJump( 8 );
                boolean bLeft = checkClimbJump( 2 );

				if( ( this.V[4] & 0x200 ) != 0 )
                {
                    if( bDown )
                    {
                        this.anim.newAction = 11;
                        this.V[15] = 0;
                        this.y += 6144;
                    }
                }
                else
                {
                    // With a down diagonal held, pose 21 is taken only when neither below nor the
                    // side is open.
                    if( !( bDown | bLeft ) )
                    {
                        this.anim.newAction = 21;
                    }
                }
            }

            if( ( this.V[3] & 0x080 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                boolean bDown = checkClimbJump( 8 );
                boolean bRight = checkClimbJump( 1 );

                if( ( this.V[4] & 0x080 ) != 0 )
                {
                    if( bDown )
                    {
                        this.anim.newAction = 11;
                        this.V[15] = 0;
                        this.y += 6144;
                    }
                }
                else
                {
                    if( !( bDown | bRight ) )
                    {
                        this.anim.newAction = 21;
                    }
                }
            }
    
            break;

        // Blocked above (18): once space opens above, a pressed up key jumps, otherwise climbing
        // resumes; letting go of up also resumes climbing.
        case 18:

            if( ( this.V[3] & 0x000E ) != 0 )
            {
                if( checkClimbJump( 4 ) )
                {
                    if( ( this.V[4] & 4 ) != 0 )
                    {
                        jumpUp( 0, 0 );
                    }
                    else if( ( this.V[4] & 2 ) != 0 )
                    {
                        jumpUp( -1792, 0 );
                    }
                    else if( ( this.V[4] & 8 ) != 0 )
                    {
                        jumpUp( +1792, 0 );
                    }
                    else
                    {
                        this.anim.newAction = 17;
                    }
                }
            }

            if( ( this.V[3] & 4 ) == 0 )
            {
                this.anim.newAction = 17;
            }

            break;

        // Blocked diagonally (19): one open axis zeroes the other axis's speed, both open resumes
        // climbing, and releasing the key for the current facing resumes as well.
        case 19:

            if( ( this.V[3] & 2 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                boolean bUp = checkClimbJump( 4 );
                boolean bLeft = checkClimbJump( 1 );

                if( bUp && !bLeft )
                {
                    this.mmodel_vY = 0;
                }
                else if( !bUp && bLeft )
                {
                    this.mmodel_vX = 0;
                }
                else if( bUp && bLeft )
                {
                    this.anim.newAction = 17;
                }
            }

            if( ( this.V[3] & 8 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );

                boolean bUp = checkClimbJump( 4 );
                boolean bRight = checkClimbJump( 2 );

                if( bUp && !bRight )
                {
                    this.mmodel_vY = 0;
                }
                else if( !bUp && bRight )
                {
                    this.mmodel_vX = 0;
                }
                else if( bUp && bRight )
                {
                    this.anim.newAction = 17;
                }
            }

            int keys = ( ( this.stateFlag & 0x0001 ) == 0 ) ? 0x02 : 0x08;

            if( ( this.V[3] & keys ) == 0 )
            {
                this.anim.newAction = 17;
            }

            break;

        // Blocked below (20): 0x380 is any down key; space below plus a pressed down key drops 16
        // pixels.
        case 20:

            if( ( this.V[3] & 0x380 ) != 0 )
            {
                if( checkClimbJump( 8 ) )
                {
                    if( ( this.V[4] & 0x380 ) != 0 )
                    {
                        this.anim.newAction = 11;
                        this.V[15] = 0;
                        this.y += 4096;
                    }
                    else
                    {
                        this.anim.newAction = 17;
                    }
                }
            }

            if( ( this.V[3] & 0x100 ) == 0 )
            {
                this.anim.newAction = 17;
            }

            break;

        // Blocked down-diagonally (21), handled like 19 with the down keys.
        case 21:

            if( ( this.V[3] & 0x80 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );

                boolean bDown = checkClimbJump( 8 );
                boolean bLeft = checkClimbJump( 1 );

                if( bDown && !bLeft )
                {
                    this.mmodel_vY = 0;
                }
                else if( !bDown && bLeft )
                {
                    this.mmodel_vX = 0;
                }
                else if( bDown && bLeft )
                {
                    this.anim.newAction = 17;
                }
            }

            if( ( this.V[3] & 0x200 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );

                boolean bDown = checkClimbJump( 8 );
                boolean bRight = checkClimbJump( 2 );

                if( ( bDown && !bRight ) )
                {
                    this.mmodel_vY = 0;
                }
                else if( ( !bDown && bRight ) )
                {
                    this.mmodel_vX = 0;
                }
                else if( ( bDown && bRight ) )
                {
                    this.anim.newAction = 17;
                }
            }

            keys = ( ( this.stateFlag & 0x0001 ) == 0 ) ? 0x80 : 0x200;

            if( ( this.V[3] & keys ) == 0 )
            {
                this.anim.newAction = 17;
            }

            break;

        // Blocked sideways (22): space on the held side, or releasing that side's key, resumes
        // climbing.
        case 22:

            if( ( this.V[3] & 0x10 ) != 0 )
            {
                boolean b = checkClimbJump( 1 );
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );

                if( b )
                {
                    this.anim.newAction = 17;
                }
            }

            if( ( this.V[3] & 0x40 ) != 0 )
            {
                boolean b = checkClimbJump( 2 );
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );

                if( b )
                {
                    this.anim.newAction = 17;
                }
            }

            keys = ( ( this.stateFlag & 0x0001 ) == 0 ) ? 0x10 : 0x40;

            if( ( this.V[3] & keys ) == 0 )
            {
                this.anim.newAction = 17;
            }

            break;

        // Charging while climbing (25): releasing fire throws and plays 23, which Rayman_ai turns
        // back into climbing.
        case 25:
            if( ( this.V[5] & 0x20 ) != 0 )
            {
                this.anim.newAction = 23;
                this.fist_top = this.getAvailableFist();

                if( this.fist_top != -1 )
                {
                    Game.pFist[this.fist_top].Fist_launch( this.stateFlag & 0x01, ( this.fist_time[this.fist_top] * 240 ) + 6720 );
                }
            }

            break;

        case 28:
            this.yDirectionConfirmed = 0;
            this.yDirectionConfirmationCounter = 0;
            // falls through

        case 27:
        case 29:
            // Hanging (27 to 29): up jumps one pixel per tick in the direction of the mirror bit;
            // down drops 16 pixels and shifts 2 pixels against it; an up diagonal jumps that way.
            if( ( this.V[4] & 0x0004 ) != 0 )
            {
                if( ( this.stateFlag & 0x0001 ) == 0 )
                {
                    jumpUp( -256, 0 );
                }
                else
                {
                    jumpUp( +256, 0 );
                }
            }
            else if( ( this.V[4] & 0x0100 ) != 0 )
            {
                this.y += 4096;

                if( ( this.stateFlag & 0x0001 ) == 0 )
                {
                    this.x += 512;
                }
                else
                {
                    this.x -= 512;
                }

                this.anim.newAction = 11;
            }
            else if( ( this.V[4] & 0x0008 ) != 0 )
            {
                jumpUp( +256, 0 );
            }
            else if( ( this.V[4] & 0x0002 ) != 0 )
            {
                jumpUp( -256, 0 );
            }

            break;

        // Roof hanging (30): a side key starts moving along the roof (31), and a down key lets go,
        // 16 pixels lower, with the vertical facing forced to 1.
        case 30:

            // Left keys
            if( ( this.V[3] & 0x02 ) != 0  || ( this.V[3] & 0x10 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                this.anim.newAction = 31;
            }
            else
            {
                if( ( this.V[3] & 0x40 ) != 0 || ( this.V[3] & 8 ) != 0 )
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                    this.anim.newAction = 31;
                }
            }

            // Down keys: let go of the roof
            if( ( this.V[3] & 0x0100 ) != 0 )
            {
                this.yDirectionConfirmed = 1;
                this.yDirectionConfirmationCounter = 5;
                this.anim.newAction = 11;
                this.y += 4096;
            }
            else if( ( ( this.V[3] & 0x0080 ) != 0 ) || ( ( this.V[3] & 0x0200 ) != 0 ) )
            {
                this.yDirectionConfirmed = 1;
                this.yDirectionConfirmationCounter = 5;
                this.anim.newAction = 11;
                this.y += 4096;
            }


            break;

        case 31:

            // If keys LEFT is pressed, use the LEFT side
            if( ( this.V[3] & 0x0002 ) != 0 || ( this.V[3] & 0x0010 ) != 0 )
            {
                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
            }
            else
            {
                // Else if keys RIGHT is pressed, use the RIGHT side
                if( ( this.V[3] & 0x0040 ) != 0 || ( this.V[3] & 0x008 ) != 0 )
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01);
                }
            }

            // A down key was released: let go of the roof
            if( ( ( this.V[5] & 0x0100 ) != 0 ) || ( ( this.V[5] & 0x0080 ) != 0 ) || ( ( this.V[5] & 0x0200 ) != 0 ) )
            {
                this.yDirectionConfirmed = 1;
                this.yDirectionConfirmationCounter = 5;
                this.anim.newAction = 11;
                this.y += 4096;
            }
            else
            {
                if( ( this.V[3] & 0x0010 ) == 0 && ( this.V[3] & 0x0002 ) == 0 && ( this.V[3] & 0x0040 ) == 0 && ( this.V[3] & 0x0008 ) == 0 )
                {
                    // No side key held: stop moving along the roof
                    this.anim.newAction = 30;
                }

            }

            break;

        // Charging in flight (34, 35): releasing fire throws at the fixed energy 8640 and plays
        // 36.
        case 34:
        case 35:
            if( ( this.V[5] & 0x20 ) != 0 )
            {
                this.anim.newAction = 36;
                this.fist_top = this.getAvailableFist();

                if( this.fist_top != -1 )
                {
                    Game.pFist[this.fist_top].Fist_launch( this.stateFlag & 0x01, 8640 );
                }
            }

            break;
        }

        // After the action handling, pressed keys on the left side lower the facing counter and
        // keys on the right side raise it.
        if( ( this.V[4] & 146 /*0x0002 | 0x0010 | 0x0080*/ ) != 0 )

        {
            this.xDirectionConfirmationCounter--;
        }

        if ( ( ( ( this.V[4] & 584 /*0x0008 | 0x0040 | 0x0200*/ ) != 0 ) ) )

        {
            this.xDirectionConfirmationCounter++;
        }

        }
        catch (Exception e) {

            System.out.println( " action " + action + "  exception " + e + " bug " + bug );
            System.out.println( "Game.pFist " + Game.pFist + " fist_time " + fist_time );
            System.out.println( "fist_top " + fist_top + " fist_top " + fist_top );
            System.out.println( "Game.pFist[fist_top] " + Game.pFist[fist_top] );
            System.out.println( " fist_time[fist_top] " + fist_time[fist_top] );
        }
    }

    /**
     * Ceiling probe for air actions: if the box top after this move is inside code-1 tiles, the
     * actor is pushed straight down past every such tile in that column, its top 2 pixels into the
     * first free tile, and vertical motion stops.
     */
    boolean checkCeilingAir()
    {
        int tilePosX;
        int tilePosY;
        byte phb;

        tilePosX = (int)( ( this.x >> 8 ) >> 4 );
        tilePosY = (int)( ( this.y + this.dy ) >> 8 ) + this.colBox[1];
        tilePosY >>= 4;

        phb = Actor_GetPHB( tilePosX, tilePosY );

        if( phb == 1 )
        {
            while( phb == 1 )
            {
                tilePosY++;
                phb = Actor_GetPHB( tilePosX, tilePosY );
            }

            this.y = ( ( tilePosY << 4 ) - this.colBox[1] + 2 ) << 8;
            this.dy = 0;
            return true;
        }

        return false;
    }

    /**
     * Probes 58 pixels above the anchor; code 30 there lets the actor hang, and y is snapped so
     * that point lies 8 pixels below the tile's top edge (anchor 66 pixels below it).
     */
    boolean canHangRoof()
    {
        byte phb;
        int tilePosX, tilePosY;

        tilePosX = (int)( ( ( this.x + this.dx ) >> 8 ) >> 4 );

        tilePosY = (int)( ( ( ( this.y + this.dy ) >> 8 ) - 58 ) >> 4 );

        phb = Actor_GetPHB( tilePosX, tilePosY );

        if( phb == 30 )
        {
            this.y = ( ( tilePosY << 4 ) + 58 + 8 ) << 8;
            this.dy = 0;
            return true;
        }

        return false;
    }

    /**
     * Climb test: the tile at the box top and the one below it must both have code 16. The actor
     * is then pushed against whichever side is not code 16, snapped to the top tile row when
     * moving past the end, stopped, and V[15] set to 1 (0 otherwise).
     */
    boolean checkClimb()
    {
        int tileX;
        int topTileY;

        tileX = (int)( ( this.x + this.dx ) >> 8 );
        topTileY = (int)( ( this.y + this.dy ) >> 8 ) + this.colBox[1];

        tileX >>= 4;
        topTileY >>= 4;

        if( ( Actor_GetPHB( tileX, topTileY ) == 16 ) && ( Actor_GetPHB( tileX, topTileY + 1 ) == 16 ) )
        {
            if( Actor_GetPHB( tileX + 1, topTileY ) != 16 )
            {
                this.x = ( ( tileX << 4 ) + 16 - this.colBox[2] ) << 8;
            }
            else if( Actor_GetPHB( tileX - 1, topTileY ) != 16 )
            {
                this.x = ( ( tileX << 4 ) - this.colBox[0] ) << 8;
            }

            if( ( this.dy > 0 ) && ( Actor_GetPHB( tileX, topTileY - 1 ) != 16 ) )
            {
                this.y = ( ( topTileY << 4 ) - this.colBox[1] ) << 8;
            }
            else if( ( this.dy < 0 ) && ( Actor_GetPHB( tileX, topTileY + 2 ) != 16 ) )
            {
                this.y = ( ( topTileY << 4 ) - this.colBox[1] ) << 8;
            }

            this.dy = this.dx = 0;

            this.V[15] = 1;
        }
        else
        {
            this.V[15] = 0;
        }

        return ( this.V[15] == 1 );
    }

    /**
     * Returns whether a tile next to the box is empty (code 0). Bit 1 probes one tile left of the
     * right edge's tile, bit 2 one tile right of the tile just past the left edge, bit 4 one tile
     * above the tile 8 pixels below the top, and bit 8 two tiles below the top's tile; an axis
     * without a bit uses the anchor column or the top's row. Example: sides 4 with the top at
     * pixel 100 reads row 108 >> 4 = 6, minus 1, so row 5.
     */
    boolean checkClimbJump( int sides )
    {
        int tileX = -100;
        int tileY = -100;

        if( ( sides & 1 ) != 0 )
        {
            tileX = (int)( ( this.x + this.dx ) >> 8 ) + this.colBox[2];
            tileX >>= 4;
        }

        if( ( sides & 2 ) != 0 )
        {
            tileX = (int)( ( this.x + this.dx ) >> 8 ) + this.colBox[0] - 1;
            tileX >>= 4;
        }

        if( ( sides & 4 ) != 0 )
        {
            tileY = (int)( ( this.y + this.dy ) >> 8 ) + this.colBox[1] + 8;
            tileY >>= 4;
        }

        if( ( sides & 8 ) != 0 )
        {
            tileY = (int)( ( this.y + this.dy ) >> 8 ) + this.colBox[1];
            tileY >>= 4;
        }

        if( tileX == -100 )
        {
            tileX = (int)( ( ( this.x + this.dx ) >> 8 ) >> 4 );
        }

        if( tileY == -100 )
        {
            tileY = (int)( ( this.y + this.dy ) >> 8 ) + this.colBox[1];
            tileY >>= 4;
        }

        if( ( sides & 1 ) != 0 )
        {
            tileX--;
        }

        if( ( sides & 2 ) != 0 )
        {
            tileX++;
        }

        if( ( sides & 4 ) != 0 )
        {
            tileY--;
        }

        if( ( sides & 8 ) != 0 )
        {
            tileY += 2;
        }

        byte phb = Actor_GetPHB( tileX, tileY );

        if( phb == 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Ledge grab: looks 8 pixels beyond the edge the actor faces, 16 pixels below its box top, and
     * at the tile behind that; code 31 at either snaps the actor against that tile (action 28),
     * stops it and returns true.
     */
    boolean canHangOnLedge()
    {
        boolean bFaceLeft = ( this.stateFlag & 0x0001 ) == 0;

        int posX = (int)( this.x + this.dx ) >> 8;

        if( bFaceLeft )
        {
            posX += this.colBox[0] - 8;
        }
        else
        {
            posX += this.colBox[2] + 8;
        }

        int tileX = posX >> 4;
        int tileY = (int)( ( ( this.y + this.dy ) >> 8 ) + this.colBox[1] + 16 );
        tileY >>= 4;

        byte phb = Actor_GetPHB( tileX, tileY );

        int behindtileX = tileX;

        if( bFaceLeft )
        {
            behindtileX++;
        }
        else
        {
            behindtileX--;
        }

        byte behindPhb = Actor_GetPHB( behindtileX, tileY );

        if( ( phb != 31 ) && ( behindPhb != 31 ) )
        {
            return false;
        }

        this.anim.newAction = 28;

        if( behindPhb == 31 )
        {
            this.x = ( behindtileX << 4 );
        }
        else
        {
            this.x = ( tileX << 4 );
        }

        this.y = ( tileY << 4 ) - this.colBox[1] - 8;

        if( bFaceLeft )
        {
            this.x -= ( this.colBox[0] - 16 + 4 );
        }
        else
        {
            this.x -= ( this.colBox[2] - 4 );
        }

        this.dx = this.dy = 0;

        // The positions above are computed in pixels and only turned into fixed point here.
        this.x <<= 8;
        this.y <<= 8;

        return true;
    }

    /**
     * Damage to the key-driven actor, ignored while invincible (V[12] above 0) or finished. Losing
     * the last energy starts action 33; otherwise V[1] and V[12] start the blink and invincibility
     * counters that Rayman_ai advances.
     */
    void doDamage()
    {
        if( this.V[12] <= 0 && ( this.stateFlag & 0x0008 ) == 0 )
        {
            Game.m_gameFrame_nEnergy -= ( Game.m_gameFrame_nEnergy > 0 ) ? 1 : 0;

            if( Game.m_gameFrame_nEnergy == 0 )
            {
                this.anim.newAction = 33;
                GameMidlet.Instance_Game.PlaySound( 40, true );
            }
            else
            {
                this.V[1] = this.V[12] = 1;
                GameMidlet.Instance_Game.PlaySound( 42, true );
            }

            GameMidlet.Instance_Game.Status_Show( 0 );
        }
    }

    /**
     * Samples tile codes down the anchor column every 16 pixels from box top to bottom, and the
     * first match wins: 18 gives action 33, 29 or a pending bWasPHBStop gives 32, and 17 calls
     * doDamage. Energy at zero also gives 33.
     */
    boolean checkDamage()
    {
        for( int i = (int)( this.y + ( this.colBox[1] << 8 ) ); i <= this.y + ( this.colBox[3] << 8 ); i += 4096 )
        {
            int phb = Actor_GetPHB( (int)( ( this.x >> 8 ) >> 4 ), ( ( i >> 8 ) >> 4 ) );

            if( phb == 18 )
            {
                this.anim.newAction = 33;
                GameMidlet.Instance_Game.PlaySound( 40, true );

                return true;
            }
            else if( ( phb == 29 ) || this.bWasPHBStop )
            {
                this.anim.newAction = 32;
                this.bWasPHBStop = false;
                GameMidlet.Instance_Game.PlaySound( 44, true );

                return true;
            }
            else if( phb == 17 )
            {
                this.doDamage();

                return true;
            }
        }

        if( Game.m_gameFrame_nEnergy <= 0 )
        {
            this.anim.newAction = 33;
            GameMidlet.Instance_Game.PlaySound( 40, true );

            return true;
        }

        return false;
    }

    /**
     * Attach test called by Platform_ai. It runs only when not linked and not rising, and succeeds
     * only if the point 5 pixels below the anchor lies inside the platform box (left and top
     * inclusive, right and bottom exclusive). On success the actor stands on the platform's top
     * edge, its own speeds are cleared and it plays action 12.
     */
    boolean Rayman_checkAttachPlatform( Actor rpAttach )
    {
        if( ( this.actorReference == null ) && ( this.dy >= 0 ) )
        {
            int nx, ny;
            int l, t, r, b;

            nx = (int)( this.x >> 8 );
            ny = (int)( this.y >> 8 );
            ny += 5;

            l = (int)( rpAttach.colBox[0] + ( rpAttach.x >> 8 ) );
            t = (int)( rpAttach.colBox[1] + ( rpAttach.y >> 8 ) );
            r = (int)( rpAttach.colBox[2] + ( rpAttach.x >> 8 ) );
            b = (int)( rpAttach.colBox[3] + ( rpAttach.y >> 8 ) );

            if( ( nx >= l && nx < r ) && ( ny >= t && ny < b ) )
            {
                this.actorReference = rpAttach;

                this.dy = this.dx = 0;

                // Drop own speed, the platform carries Rayman
                this.mmodel_vX = this.mmodel_vY = this.mmodel_aX = this.mmodel_aY = 0;

                this.y = rpAttach.y + ( rpAttach.colBox[1] << 8 ) + rpAttach.dy;
                this.anim.newAction = 12;

                return true;
            }

            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Keeps a rider on its platform while the anchor is within the platform's width: y follows the
     * top edge, dy copies the platform's, and its dx is added. Past the edge the actor goes to
     * action 11; from a platform moving only sideways it is also moved down by the platform's
     * height plus 2 pixels, and 8 pixels left when bit 0x0001 is clear or right when set.
     */
    void Rayman_doPlatform()
    {
        int nx;
        int l, r;

        nx = (int)( this.x >> 8 );

        l = ( this.actorReference.colBox[0] + (int)( ( this.actorReference.x >> 8 ) ) );
        r = ( this.actorReference.colBox[2] + (int)( ( this.actorReference.x >> 8 ) ) );

        if( nx >= l && nx < r )
        {
            // Stand on top of the platform and move along with it
            this.y = this.actorReference.y + ( this.actorReference.colBox[1] << 8 );

            this.dy = this.actorReference.dy;
            this.dx += this.actorReference.dx;
        }
        else
        {
            this.anim.newAction = 11;

            if( this.actorReference.dy == 0 && this.actorReference.dx != 0 )
            {
                this.y += ( ( this.actorReference.colBox[3] - this.actorReference.colBox[1] + 2 ) << 8 );

                if( ( this.stateFlag & 0x0001 ) == 0 )
                {
                    this.x -= 2048;
                }
                else
                {
                    this.x += 2048;
                }
            }

            this.actorReference = null;
        }
    }

    /**
     * Per-tick logic of the key-driven actor in a fixed order: cache and keys, level end,
     * invincibility timers, charge timing, end-of-animation transitions, key handling, facing,
     * idle animations, platform riding, then ceiling, wall, climb, roof, floor and ledge checks,
     * hazards, and sounds for a changed action. Later steps see earlier writes to newAction.
     */
    void Rayman_ai()
    {
        int action = this.anim.curAction;

        // Re-centres the tile cache on the current tile before any probe.
        Actor_SetReferencePoint( (int)( ( this.x >> 8 ) >> 4 ), (int)( ( this.y >> 8 ) >> 4 ) );
        this.V[4] = GameMidlet.Instance_Game.pressedKey;
        this.V[5] = GameMidlet.Instance_Game.releasedKey;
        this.V[3] = GameMidlet.Instance_Game.currentKey;

        // When no counted actor is left on a level above 0, input is wiped and the next-level
        // action 38 starts from a grounded action.
        if( ( Game.m_gameFrame_curLevel > 0 ) && ( Game.s_iLeftToDie == 0 ) && (
              ( action == 0 || action == 2 || action == 5 || action == 4 ) ||
                ( Game.pRayman.anim.curAction == 12 ) ) )
        {
            this.V[4] = this.V[3] = this.V[5] = 0;
            this.anim.newAction = 38;
        }

        // V[12] runs from 1 to 24 and then ends invincibility; V[1] blinks from 1 to 14 within it.
        if( this.V[12] > 0 )
        {
            this.V[12]++;

            if( this.V[12] == 25 )
            {
                this.V[12] = 0;
            }

            if( this.V[1] > 0 )
            {
                this.V[1]++;

                if( this.V[1] == 15 )
                {
                    this.V[1] = 0;
                }
            }
        }

        // Charge ticks count only while a charge action runs with a chosen fist.
        if( ( ( action == 15 ) || ( action == 16 ) || ( action == 25 ) || ( action == 35 ) ) && ( this.fist_top != -1 ) )
        {
            this.fist_time[this.fist_top]++;
        }

        // Transitions when the current animation ends, for example 3 to 4, 7 and 10 to 8, 15 to
        // 16, 28 to 29 and 34 to 35.
        if( Ani_CheckEnd() )
        {
            switch( action )
            {
            case 3:
                this.anim.newAction = 4;
                break;

            case 6:
            case 12:
                this.anim.newAction = 0;
                break;

            case 7:
                this.anim.newAction = 8;
                break;

            case 10:
                this.anim.newAction = 8;
                break;

            case 13:
                this.anim.newAction = 0;
                break;

            case 15:
                this.anim.newAction = 16;
                break;

            case 23:
                this.anim.newAction = 17;
                break;

            // Action 27 swaps its mirror bit and steps once each time its animation ends, so it
            // repeats with alternating facing.
            case 27:
                if( ( this.stateFlag & 0x0001 ) == 0 )
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                }
                else
                {
                    this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x00 );
                }

                this.step();
                this.anim.newAction = 27;
                break;

            case 28:
                this.anim.newAction = 29;
                break;

            // Actions 32 and 33 finish the actor, post message 1, and set s_iLeftToDie to 1 if it
            // was 0, which keeps the level-end check above from triggering; the rest of the tick
            // is skipped.
            case 32:
            case 33: // Dies
                this.stateFlag |= 0x0008;
                Game.GameFrame_PostMessage( 1, 0 );

                if( Game.s_iLeftToDie == 0 ) {
                    Game.s_iLeftToDie = 1;
                }

                return;

            case 34:
                this.anim.newAction = 35;
                break;

            case 36:

                if( this.V[7] != 0 )
                {
                    this.anim.newAction = 9;
                }
                else
                {
                    this.anim.newAction = 8;
                }

                break;

            // Entering a level through the linked sign: the sign's position becomes the respawn
            // start, the actor is finished, and message 2 carries the sign's level number.
            case 37:

                this.m_lInitX = this.actorReference.x;
                this.m_lInitY = this.actorReference.y;
                this.anim.newAction = 0;
                this.stateFlag |= 0x0008;
                Game.m_gameStateStep = 0;

                Game.GameFrame_PostMessage( 2, this.actorReference.V[0] );

                break;

            // Unlocks the following level if it is not yet unlocked, then posts message 2 with 0.
            case 38: // Jump to next level

                if( Game.m_gameFrame_unlockedLevel <= Game.m_gameFrame_curLevel )
                {
                    Game.m_gameFrame_unlockedLevel = (byte)( Game.m_gameFrame_curLevel + 1 );
                }

                this.anim.newAction = 0;
                Game.m_gameStateStep = 0;

                Game.GameFrame_PostMessage( 2, 0 );

                break;

            case 39:
            case 40:
                this.anim.newAction = 0;
                this.V[10] = 0;

                break;
            }
        }

        // A jump whose vertical speed has turned positive becomes action 11.
        if( ( action == 8 || action == 7 ) && this.mmodel_vY > 0 )
        {
            this.anim.newAction = 11;
        }

        handleKeyEvent();

        checkCamera();
        
        // After 75 idle ticks one of two idle animations plays, alternating through V[11].
        if( this.V[10] > 75 )
        {
            GameMidlet.Instance_Game.Status_ShowLock();

            if( ( ( this.V[11]++ ) & 1 ) == 0 )
            {
                this.anim.newAction = 39;
            }
            else
            {
                this.anim.newAction = 40;
                this.V[11] = 0;
            }

            this.V[10] = 0;
        }

        if( ( this.actorReference != null ) && ( ( this.actorReference.objType == 11 ) || ( this.actorReference.objType == 10 ) ) )
        {
            Rayman_doPlatform();
        }

        if( action == 9 || action == 8 || action == 7 || action == 10 )
        {
            checkCeilingAir();
        }

        // A blocking wall stops horizontal motion; action 27 is exempt and fully frozen below.
        if( ( action != 27 ) && ( checkWall() ) )
        {
            this.dx = 0;
        }

        if( action == 27 )
        {
            this.dy = this.dx = 0;
        }
        else
        {
            // Climb contact turns air actions into climbing; failing that, a roof turns them into
            // roof hanging; failing both, a ceiling hit ends a jump, and leaving the roof in 31
            // drops 8 pixels.
            if( this.V[15] == 1 || checkClimb() )
            {
                switch( action )
                {
                case 8:
                case 9:
                case 10:
                case 11:
                    this.anim.newAction = 17;
                    break;
                }
            }
            else if( canHangRoof() )
            {
                switch( action )
                {
                case 7:
                case 8:
                case 9:
                case 11:
                    this.anim.newAction = 30;
                    break;
    
                default:
                    break;
                }
            }
            else
            {
                switch( action )
                {
                case 7:
                case 8:
                    if( checkCeilingAir() )
                    {
                        this.anim.newAction = 11;
                    }

                    break;
    
                case 31:
                    this.anim.newAction = 11;
                    this.y += 2048;
                    break;
                }
            }
        }

        // Floor checks are skipped when a jump (7 or 8) is requested.
        if( ( this.anim.newAction != 8 ) && ( this.anim.newAction != 7 ) )
        {
            if( checkFloor() )
            {
                switch( action )
                {
                case 9:
                case 10:
                case 11:
                    // Landing is not requested while bWasPHBStop is set, leaving checkDamage to
                    // choose action 32.
                    if( !this.bWasPHBStop )
                    {
                        this.anim.newAction = 12;
                    }
                    break;
                }
            }
            else
            {
                // On a platform without tile floor, flight and ledge actions land on it.
                if( ( this.actorReference != null ) && ( ( this.actorReference.objType == 11 ) || ( this.actorReference.objType == 10 ) ) )
                {
                    switch( action )
                    {
                    case 9:
                    case 28:
                    case 29:
                        this.anim.newAction = 12;
                        break;
                    }
                }
                else
                {
                    switch( action )
                    {
                    // Without ground, unpowered flight ends after V[6] passes 25 ticks, going to
                    // 11, and flight is barred until the bit is set again.
                    case 9:
                        if( !canHangOnLedge() )
                        {
                            if( this.V[7] == 0 )
                            {
                                this.V[6]++;

                                if( this.V[6] > 25 )
                                {
                                    this.anim.newAction = 11;
                                    this.V[0] &= ~0x0002;
                                }
                            }
                        }

                        break;

                    // Grounded actions with no floor go to action 11.
                    case 2:
                    case 0:
                    case 4:
                    case 5:
                        this.anim.newAction = 11;
                        break;

                    case 10:
                    case 11:
                        canHangOnLedge();

                        break;
                    }
                }
            }
        }

        // Action 12, hangs, roof hanging, jump start and climbing (17 to 22) re-enable flight
        // through V[0] bit 0x0002.
        if ( ( this.anim.newAction == 28 ) || ( this.anim.newAction == 12 ) || ( this.anim.newAction == 30 ) || ( this.anim.newAction == 27 ) || ( this.anim.newAction == 7 ) )
        {
            this.V[0] |= 0x0002;
        }
        else if( ( this.anim.newAction >= 17 ) && ( this.anim.newAction <= 22 ) )
        {
            this.V[0] |= 0x0002;
        }

        if( ( action != 33 ) && ( action != 32 ) )
        {
            checkDamage();
        }

        // Leaving the ground from a grounded action limits horizontal speed to 2 pixels per tick,
        // keeping its sign.
        if( ( action == 11
              ) && ( ( this.anim.oldAction == 2 ) || ( this.anim.oldAction == 0 ) ||( this.anim.oldAction == 5 || this.anim.oldAction == 4 ) ) )
        {
            if( this.mmodel_vX < 0 )
            {
                this.mmodel_vX = -512;
            }
            else if( this.mmodel_vX > 0 )
            {
                this.mmodel_vX = 512;
            }
        }

        // On an action change the previous action is kept in oldAction and a matching sound plays;
        // entering 11 from anything but a jump records the start height in V[16] and sets
        // horizontal speed to 3 pixels per tick.
        if( this.anim.curAction != this.anim.newAction )
        {
            this.anim.oldAction = this.anim.curAction;

            switch( this.anim.newAction )
            {
            case 7:
                GameMidlet.Instance_Game.PlaySound( 43, true );
                break;

            case 16:
            case 25:
            case 35:
                GameMidlet.Instance_Game.PlaySound( 37, true, 255 );
                break;

            case 9:
                GameMidlet.Instance_Game.PlaySound( 41, true );
                break;

            case 3:
                GameMidlet.Instance_Game.PlaySound( 39, true );
                break;

            case 10:
            case 13:
            case 23:
                GameMidlet.Instance_Game.PlaySound( 38, true );
                break;

            case 11:

                if( this.anim.curAction != 7 && this.anim.curAction != 8 )
                {
                    this.V[16] = (int)( this.y >> 8 );

                    if( this.mmodel_vX < 0 )
                    {
                        this.mmodel_vX = -768;
                    }
                    else if( this.mmodel_vX > 0 )
                    {
                        this.mmodel_vX = 768;
                    }
                }

                break;
            }
        }
    }

    /**
     * Dispatches the per-type behaviour; types without a case do nothing here.
     */
    void ai()
    {
        switch( this.objType )
        {
        case 0:
            Rayman_ai();
            break;

        case 1:
            Fist_ai();
            break;

        case 2:
        case 3:
        case 5:
        case 4:
        case 24:
        case 9:
            Bonus_ai();
            break;

        case 6:
            LevelSign_ai();
            break;

        case 7:
            LevelPost_ai();
            break;

        case 10:
        case 11:
            Platform_ai();
            break;

        case 12:
            Cage_ai();
            break;

        case 15:
            SeaUrchin_ai();
            break;

        case 16:
            Spike_ai();
            break;

        case 17:
            Bomb_ai();
            break;

        case 18:
            Fly_ai();
            break;

        case 19:
            Tentacle_ai();
            break;

        case 22:
            Pirate_ai();
            break;

        case 25:
            Bullet_ai();
            break;
        }
    }

    /**
     * Restores the constructor snapshot for the listed types, clears motion, and empties the tile
     * cache with a -10 reference; types such as 2, 3, 9, 12 and 25 keep their state. The
     * key-driven actor then moves to the collected checkpoint if there is one, with bit 0x0001
     * set, its facing counter is snapped to the mirror bit, and both fists are parked.
     */
    public void Actor_Reset()
    {
        switch( this.objType )
        {
        case 0:
        case 1:
        case 24:
        case 4:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 22:
            {
                this.x = this.m_lInitX;
                this.y = this.m_lInitY;
                this.anim.newAction = this.m_iInitAction;
                this.stateFlag = this.m_sInitStateFlag;

                // Copies V.length entries; both arrays come from the constructor with the same
                // length.
                if( this.m_iInitV != null )
                {
                    System.arraycopy( this.m_iInitV, 0, this.V, 0, this.V.length );
                }

                this.dy = this.dx = 0;
                this.m_sPHBTableReferenceTileX = -10;
                this.m_sPHBTableReferenceTileY = -10;

                if( this.m_bPHBTable != null )
                {
                    for( int i = 0; i < this.m_bPHBTable.length; i++ )
                    {
                        for( int j = 0; j < this.m_bPHBTable[i].length; j++ )
                        {
                            this.m_bPHBTable[i][j] = 0;
                        }
                    }
                }
            }
            break;

        default:
            break;
        }

        if( this.objType == 0 )
        {
            if( Game.s_actorCheckpoint != null )
            {
                this.x = Game.s_actorCheckpoint.x;
                this.y = Game.s_actorCheckpoint.y;

                this.stateFlag = (short)(byte)( ( this.stateFlag & ~0x0005 ) | 0x01 );
                this.xDirectionConfirmed = true;
            }

            this.xDirectionConfirmed = ( this.stateFlag & 0x0001 ) != 0;

            Game.pFist[0].anim.curAction = 0;
            Game.pFist[1].anim.curAction = 0;

            if( this.xDirectionConfirmed )
            {
                this.xDirectionConfirmationCounter = 2;
            }
            else
            {
                this.xDirectionConfirmationCounter = -2;
            }
        }
    }

    /**
     * Refreshes the tile cache around a new reference tile. Every branch writes each cell [r][c]
     * with the code of tile (tileX - m_sTableRefIndexX + c, tileY - m_sTableRefIndexY + r) and
     * differs only in visiting order. Actor_GetPHB still uses the old reference while filling, so
     * cells overlapping the old window are read from the cache, and the order makes each cell read
     * before it is overwritten.
     */
    void Actor_SetReferencePoint( int tileX, int tileY )
    {
        int arrayX, arrayY;
        short offsetX, offsetY;

        offsetX = (short)( tileX - this.m_sPHBTableReferenceTileX );
        offsetY = (short)( tileY - this.m_sPHBTableReferenceTileY );

        int lowRangeX = -this.m_sTableRefIndexX;
        int highRangeX = ( ( this.m_bPHBTable[0].length - 1 ) - this.m_sTableRefIndexX );
        int lowRangeY = -this.m_sTableRefIndexY;
        int highRangeY = ( ( this.m_bPHBTable.length - 1 ) - this.m_sTableRefIndexY );

        // Example moving one tile left: new cell c takes what old cell c-1 held, so columns fill
        // from right to left; cell 4 reads old cell 3 before cell 3 is rewritten, and cell 0 falls
        // outside the old window and reads the map.
        if( offsetX < 0 )
        {
            if( offsetY < 0 )
            {
                //
                // left / up
                //

                arrayY = this.m_bPHBTable.length - 1;

                for( int i = tileY + highRangeY; i >= tileY + lowRangeY; i-- )
                {
                    arrayX = this.m_bPHBTable[arrayY].length - 1;

                    for( int j = tileX + highRangeX; j >= tileX + lowRangeX; j-- )
                    {
                        this.m_bPHBTable[arrayY][arrayX] = Actor_GetPHB( j, i );
                        arrayX--;
                    }

                    arrayY--;
                }
            }
            else
            {
                //
                // left / down
                //
                arrayY = 0;

                for( int i = tileY + lowRangeY; i <= tileY + highRangeY; i++ )
                {
                    arrayX = this.m_bPHBTable[arrayY].length - 1;

                    for( int j = tileX + highRangeX; j >= tileX + lowRangeX; j-- )
                    {
                        this.m_bPHBTable[arrayY][arrayX] = Actor_GetPHB( j, i );
                        arrayX--;
                    }

                    arrayY++;
                }
            }

        }
        else
        {
            if( offsetY < 0 )
            {
                //
                // right / up
                //

                arrayY = this.m_bPHBTable.length - 1;

                for( int i = tileY + highRangeY; i >= tileY + lowRangeY; i-- )
                {
                    arrayX = 0;

                    for( int j = tileX + lowRangeX; j <= tileX + highRangeX; j++ )
                    {
                        this.m_bPHBTable[arrayY][arrayX] = Actor_GetPHB( j, i );
                        arrayX++;
                    }

                    arrayY--;
                }
            }
            else
            {
                //
                // right / down
                //
                arrayY = 0;

                for( int i = tileY + lowRangeY; i <= tileY + highRangeY; i++ )
                {
                    arrayX = 0;

                    for( int j = tileX + lowRangeX; j <= tileX + highRangeX; j++ )
                    {
                        this.m_bPHBTable[arrayY][arrayX] = Actor_GetPHB( j, i );
                        arrayX++;
                    }

                    arrayY++;
                }
            }
        }

        // The reference moves only after the fill, which is what lets the reads above hit the old
        // cache.
        this.m_sPHBTableReferenceTileX = (short)tileX;
        this.m_sPHBTableReferenceTileY = (short)tileY;
    }

    /**
     * Tile code lookup: from the cache when the tile lies inside its window, otherwise from the
     * map through PF_getPHBI. Example with reference (10, 20) on the 6x5 table with indexes 2 and
     * 4: X spans 8 to 12 and Y 16 to 21, and tile (12, 17) is cell [1][4].
     */
    byte Actor_GetPHB( int tileX, int tileY )
    {
        if( this.m_bPHBTable == null ||
            tileX < this.m_sPHBTableReferenceTileX + -this.m_sTableRefIndexX || tileX > this.m_sPHBTableReferenceTileX + ( ( this.m_bPHBTable[0].length - 1 ) - this.m_sTableRefIndexX ) ||
            tileY < this.m_sPHBTableReferenceTileY + -this.m_sTableRefIndexY || tileY > this.m_sPHBTableReferenceTileY + ( ( this.m_bPHBTable.length - 1 ) - this.m_sTableRefIndexY ) )
        {
            return GameMidlet.Instance_Game.PF_getPHBI( tileX, tileY );
        }

        return this.m_bPHBTable[tileY - this.m_sPHBTableReferenceTileY + this.m_sTableRefIndexY][tileX - this.m_sPHBTableReferenceTileX + this.m_sTableRefIndexX];
    }

    /**
     * Marks the actor finished and lowers s_iLeftToDie if it was counted. A level post (type 7) is
     * never marked, and it returns false unless it is the last counted actor; then, being counted,
     * it brings the count to 0.
     */
    boolean Actor_Death()
    {
        if( this.objType != 7 )
        {
            this.stateFlag |= 0x0008;
        }
        else
        {
            if( Game.s_iLeftToDie != 1 )
                return false;
        }

        if( ( this.stateFlag & 0x0002 ) != 0 )
        {
            Game.s_iLeftToDie--;
        }

        return true;
    }

    /**
     * Updates the key-driven actor's facing hysteresis. Vertical counting is skipped in a jump, in
     * a fall or throw still above the start height V[16], and in unpowered flight above it.
     * Horizontal counting follows dx or a carrying platform's dx. Throwing and charging actions
     * snap facing to the mirror bit, and any fist not idle overrides it toward the fist's side,
     * fist 1 last.
     */
    void checkCamera()
    {
        if( this.anim.curAction != 8 && this.anim.curAction != 7 &&
            ( this.anim.curAction != 11 && this.anim.curAction != 10 || ( ( this.y >> 8 ) > this.V[16] ) ) &&
            ( this.anim.curAction != 9 || ( this.V[7] == -1 ) || ( ( this.y >> 8 ) > this.V[16] ) ) )
        {
            if( this.yDirectionConfirmed == 0 )
            {
                if( this.dy < 0)
                {
                    this.yDirectionConfirmationCounter--;
                }
                else if( this.dy > 0 )
                {
                    this.yDirectionConfirmationCounter++;
                }

                if( this.yDirectionConfirmationCounter > 4 )
                {
                    this.yDirectionConfirmed = 1;
                }
                else if( this.yDirectionConfirmationCounter < -4 )
                {
                    this.yDirectionConfirmed = -1;
                }
            }
            else if( this.yDirectionConfirmed == 1 )
            {
                if( this.dy < 0 )
                {
                    this.yDirectionConfirmationCounter--;
                }

                if( this.yDirectionConfirmationCounter < -1 )
                {
                    this.yDirectionConfirmed = -1;
                }
            }
            else if( this.yDirectionConfirmed == -1 )
            {
                if( this.dy > 0 )
                {
                    this.yDirectionConfirmationCounter++;
                }

                if( this.yDirectionConfirmationCounter > 1 )
                {
                    this.yDirectionConfirmed = 1;
                }
            }
        }

        if( this.xDirectionConfirmed )
        {
            if( ( this.dx < 0 ) || ( ( this.actorReference != null ) && ( ( this.actorReference.objType == 11 ) || ( this.actorReference.objType == 10 ) ) && ( this.actorReference.dx < 0 ) ) )
            {
                this.xDirectionConfirmationCounter--;
            }

            if( this.xDirectionConfirmationCounter < -1 )
            {
                this.xDirectionConfirmed = false;
            }
        }
        else
        {
            if( ( this.dx > 0) || ( ( this.actorReference != null ) && ( ( this.actorReference.objType == 11 ) || ( this.actorReference.objType == 10 ) ) && ( this.actorReference.dx > 0 ) ) )
            {
                this.xDirectionConfirmationCounter++;
            }

            if( xDirectionConfirmationCounter > 1 )
            {
                this.xDirectionConfirmed = true;
            }
        }

        if( this.anim.curAction == 16 ||
            this.anim.curAction == 35 ||  this.anim.curAction == 34 ||
            this.anim.curAction == 10 || this.anim.curAction == 25 || this.anim.curAction == 24  || this.anim.curAction == 23 )
        {
            this.xDirectionConfirmed = ( this.stateFlag & 0x0001 ) != 0;

            if( this.xDirectionConfirmed )
            {
                this.xDirectionConfirmationCounter = 4;
            }
            else
            {
                this.xDirectionConfirmationCounter = -4;
            }
        }

        for( int f = 0; f < 2; f++ )
        {
            if( Game.pFist[f].anim.curAction == 0 )
            {
                continue;
            }

            if( Game.pFist[f].x < this.x )
            {
                this.xDirectionConfirmed = false;
                this.xDirectionConfirmationCounter = -4;
            }
            else if( Game.pFist[f].x > this.x )
            {
                this.xDirectionConfirmed = true;
                this.xDirectionConfirmationCounter = 4;
            }
        }
    }
}
