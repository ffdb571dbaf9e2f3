class Anim {

    int type; // type d'animation (Rayman / Polyp / Sprite / ...)
    int actionFrame; //numero de l'image dans l'action actuelle
    int frameId; // numero de la frame
    int frameTick; //combien de tick pour cette frame
    int frameDuration; //combien de tick pour cette frame est joué
    int oldAction;    //ancienne action joué
    int curAction;    //action actuelle joué
    int newAction;    //demande de nouvelle action joué

    static int aniEvent_flag;
    static byte aniEvent_mmtype;    //pour le joueur (moviemodel)
    static short aniEvent_mmpar[] = new short[6]; //pour le joueur (moviemodel)

    static byte aniEvent_pColBoxData[] = new byte[4];

    void setFrame(int frame) {
        // Frame row layout: byte 0 module count, byte 1 duration in ticks, bytes 2 to 5 a
        // collision box, then 3 bytes per module from offset 6.
        byte data[] = Actor.aniData[type].frames[frame];

        // set frame duration
        frameDuration = data[1] & 0xFF;

        // reset frame tick
        frameTick = 0;

        // Bit 0x02 tells readers that aniEvent_pColBoxData holds the new frame's box.
        aniEvent_flag |= 0x02;

        for (int i = 0; i < 4; i++) {
            aniEvent_pColBoxData[i] = data[2 + i];
        }

        frameId = frame;
    }

    void build(int t, int newAct) {
        type = t;
        newAction = newAct;
        initNewAction(true);
    }

    void initNewAction(boolean bInitMModel) {
        AnimData pData = Actor.aniData[type];
        byte[] mmParam = pData.mmParam[newAction];        // alias

        // Action row layout: byte 0 is the frame count, the following bytes are frame ids.
        int nbFrames = pData.actions[newAction][0] & 0xFF;

        // Clears the event bits from the previous action; setFrame below sets 0x02 again.
        aniEvent_flag = 0;

        if (bInitMModel && (pData.flag & 0x01) != 0) {
            // update flags
            aniEvent_flag |= 1;//MOVIEMODEL_UPDATE;
            aniEvent_mmtype = (byte) ((mmParam[0] & 0xF0) >> 4); //MASK 0xf0

            for (int i = 0; i < 6; i++) {
                // Parameters missing from a short mmParam row leave the earlier values in the
                // shared static array untouched.
                if (i < mmParam.length - 1) {
                    int param = mmParam[1 + i];
                    if (param < 0) {
                        // Scales by 32 on the magnitude so negative parameters stay symmetric with
                        // positive ones, e.g. -3 gives -96 and 3 gives 96.
                        aniEvent_mmpar[i] = (short) (-((-param) << 5));
                    } else {
                        aniEvent_mmpar[i] = (short) ((param) << 5);
                    }
                }
            }
            
        }
        
        // reset action frame
        actionFrame = 0;
        
        // update action
        curAction = newAction;

        // set first action frame
        if (nbFrames > 0) {
            setFrame(pData.actions[newAction][1] & 0xFF);
        } else {
            // change frame
            frameId = -1;
        }
    }

    void step(boolean bInitMModel) {
        frameTick++;

        // change action
        if ((newAction != curAction)) {
            // A pending action change takes priority; the tick that starts it does not advance
            // frames.
            initNewAction(bInitMModel);
        } else {
            // Compares for equality, so a frame with duration 0 only matches after frameTick wraps
            // around the int range.
            if (frameTick == frameDuration) {
                byte[] actionData = Actor.aniData[type].actions[newAction];

                // change frame within action
                actionFrame++;
                // Wraps the frame index back to 0 after the last frame, so an action loops; a
                // count of 0 never matches because actionFrame is at least 1 here.
                if (actionFrame == (actionData[0] & 0xFF)) {
                    actionFrame = 0;
                }

                if ((actionData[0] & 0xFF) > 0) {
                    // next action frame
                    setFrame(actionData[actionFrame + 1] & 0xFF);
                }

            }
        }
    }

    void draw(int nx, int ny, int nflag) {

        int nsx = 0;
        int nsy = 0;
        int geflag = 0;

        if (frameId < 0) {
            return;
        }

        AnimData pData = Actor.aniData[type];

        byte data[] = pData.frames[frameId];

        byte[] pModule = null;
        int frameOffset = 0;

        // get total num of modules in this frame
        int nbSprite = data[0] & 0xFF;

        if (type == 0) {
            Game.raymanModuleX = 0;
        }
        // for every module in this frame...   
        for (int i = 0; i < nbSprite; i++) {

            // Rayman's last module is not drawn while fist 0 is active, except in actions 10 and 36
            if (i == nbSprite - 1 && type == 0 && Game.pFist[0].anim.curAction != 0 && !(Game.pRayman.anim.curAction == 10 || Game.pRayman.anim.curAction == 36)) {
                continue;
            }

            //Facultatif de ne pas afffier
            boolean flag = true;
            if (i == 0 && type == 0 && Game.pFist[1].anim.curAction != 0) {
                flag = false;
            }

            // get module id and scaling type
            pModule = pData.modules[data[6 + frameOffset] & 0x7f];

            // module coordinates
            if ((nflag & 0x01) != 0) {
                // When mirrored, the offset is negated and the module width subtracted so the
                // module ends at the mirrored spot.
                nsx = nx - data[6 + frameOffset + 1] - (pModule[2] & 0xff);
                geflag = data[6 + frameOffset + 0] < 0 ? 0 : 16384;
            } else {
                nsx = nx + data[6 + frameOffset + 1];
                geflag = data[6 + frameOffset + 0] < 0 ? 16384 : 0;
            }

            nsy = ny + data[6 + frameOffset + 2];

            if (type == 0) {
                Game.raymanModuleX = nsx;
            }

            // draw module   
            if (flag) {
                // Only the high 16 bits of nflag pass through; the low half is replaced by geflag.
                GameMidlet.Instance_Game.drawImageEx(nsx, nsy, pModule[2] & 0xff, pModule[3] & 0xff, pData.resID, pModule[0] & 0xFF, pModule[1] & 0xFF, (nflag & (~0x0000FFFF)) | geflag);
            }

            // Each module entry takes 3 bytes: id, x offset, y offset.
            frameOffset += 3;
        }
    }
}
