/*
 * Runs a Processing space-invaders game in a 1024x768 window: 70 enemy squares march sideways and
 * drop a row at each edge, the player's ship moves with the arrow keys, space fires upward
 * missiles, and enemies fire downward ones at random. Each frame, draw() runs three millis()
 * timers: enemy steps every 200 ms, missile moves every frame once 1 ms has passed, and enemy fire
 * every 1000 ms. It then runs hit tests, which remove an enemy and add 10 points, or set mort to
 * end the game. The key handlers act only while play runs, or for R after it ends, which empties
 * the lists and calls setup() again.
 */
import java.util.ArrayList;

import processing.core.PApplet;

public class Space_Invaders_Site_Web extends PApplet {

    /**
     * Each saved* field holds the millis() value when its phase last ran, and the matching total*
     * is that phase's interval in ms. For example, enemies step only once more than 200 ms have
     * passed.
     */
    int savedTime, savedTimebis, savedTimeter, totalTime = 200, totalTimebis = 1, totalTimeter = 1000, score;
    float spwn;
    /**
     * 0 while playing and 1 once the ship is hit or an enemy gets low enough. While it is 1,
     * draw() skips the game branch and the movement and fire keys are ignored.
     */
    int mort = 0;
    /**
     * A 50x50 ship, which the constructor places at x = (1024-50)/2 = 487 and y = 768-50-10 = 708.
     */
    Vaisseau v1 = new Vaisseau(50, 50);
    ArrayList<EnemyV> EnemyVe = new ArrayList<EnemyV>();
    ArrayList<Missile> Missiles = new ArrayList<Missile>();
    ArrayList<MissileE> MissilesE = new ArrayList<MissileE>();

    public void settings() {
        size(1024, 768);
    }

    public void setup() {
        background(0);
        size(1024, 768);
        mort = 0;
        score = 0;
        int millis = millis();
        savedTimeter = millis;
        savedTimebis = millis;
        savedTime = millis;
        // Every add is followed by a draw() of the whole list, and EnemyV.draw() moves an enemy
        // each time. The enemy added k-th (from 0) is therefore moved 70-k times, which spreads
        // the formation out instead of stacking all enemies at (10,10).
        for (int i = 0; i < 10 * 7; i++) {
            EnemyVe.add(new EnemyV());
            for (EnemyV v : EnemyVe) {
                v.draw();
            }
        }
        v1.draw();
    }


    public void draw() {
        // The end screen centres its text, so the score is set back to the left first.
        textAlign(LEFT, BASELINE);
        text("Score:" + score, 10, 758);
        if (mort == 0) {
            // The screen is cleared only on this 200 ms step, so between steps the missile code
            // erases its own trail with black rectangles.
            if (millis() - savedTime > totalTime) {
                background(0);
                for (EnemyV v : EnemyVe) {
                    v.update();
                }

                v1.noupdate();
                savedTime = millis();
            }

            // With a 1 ms interval this runs on nearly every frame, so missile speed follows the
            // frame rate at 5 px per frame.
            if (millis() - savedTimebis > totalTimebis) {

                for (Missile m : Missiles) {

                    m.update();
                }
                for(MissileE m : MissilesE){
                    m.update();
                }

                savedTimebis = millis();
            }
            if (millis() - savedTimeter > totalTimeter) {

                // each enemy has a 10% chance to fire
                for (int i = 0; i < EnemyVe.size(); i++) {

                    EnemyV v = EnemyVe.get(i);
                    spwn = random(100);
                    int xpos = v.xpos;
                    int ypos = v.ypos;
                    if (spwn < 10) {
                        // The shot starts just below the 10x10 enemy (ypos+10) and at its middle
                        // column (xpos+5).
                        MissilesE.add(new MissileE(ypos + 10, ypos + 10, xpos + 5));
                        for (int j = 0; j < MissilesE.size(); j++) {

                            MissilesE.get(j).spawn();

                        }
                    }
                }

                savedTimeter = millis();
            }

            for (int i = 0; i < EnemyVe.size(); i++) {

                EnemyV v = EnemyVe.get(i);
                int xpos = v.xpos;
                int ypos = v.ypos;
                // height - 60 = 708, the ship's top edge, so an enemy reaching the ship's row ends
                // the game.
                if (ypos > height - 60) {

                    mort = 1;
                }
                for (int j = 0; j < Missiles.size(); j++) {

                    Missile ma = Missiles.get(j);
                    int posx = ma.posx;
                    int posmi = ma.posmi;
                    // An enemy is hit when the missile's x lies in [xpos-5, xpos+15] and its top y
                    // in [ypos+5, ypos+10]. That y band spans 6 values and the missile moves 5 px,
                    // so a missile crossing the row cannot step over it.
                    if ((xpos - 5 <= posx) && (posx <= (xpos + 15))) {
                        if ((ypos + 10 >= posmi) && (posmi >= (ypos + 5))) {

                            EnemyVe.remove(i);
                            // Removing the missile and breaking lets one missile destroy at most
                            // one enemy.
                            Missiles.remove(j);
                            score += 10;
                            // The next enemy now stands at i, and this one is gone.
                            i--;
                            break;
                        }
                    }

                }

            }
            for (int k = 0; k < MissilesE.size(); k++) {

                MissileE mab = MissilesE.get(k);
                int posx = mab.posx;
                int posmi = mab.posmi;
                // The ship's hit box is x in [xposv-4, xposv+49] and missile y in [yposv+19,
                // yposv+50]; with yposv = 708 that is y 727 to 758.
                if ((v1.xposv - 4 <= posx) && (posx <= (v1.xposv + 49))) {
                    if ((v1.yposv + 50 >= posmi) && (posmi >= (v1.yposv + 19))) {

                        MissilesE.remove(k);
                        mort = 1;
                        break;
                    }
                }
                // height-20 is 748, so enemy missiles are dropped once they pass that line.
                if(posmi > height-20){
                    MissilesE.remove(k);
                }

            }

            // The text is drawn once, in the frame that ends the game. From then on the mort
            // branch no longer runs and the screen is not cleared, so the text stays visible.
            if (EnemyVe.size() == 0 || mort == 1) {

                textAlign(CENTER, BOTTOM);
                text("GAME OVER", 512, 384);
                text("Press R to restart", 512, 434);
                text("Press Esc to exit", 512, 484);
            }
        }
        // keyCode keeps the last key pressed, so Esc is checked on every frame.
        if (keyCode == ESC) {

            exit();

        }
    }

    public void keyPressed() {

        if (EnemyVe.size() != 0 && mort==0) {

            if (keyCode == RIGHT) {

                v1.updateright();
            } else if (keyCode == LEFT) {

                v1.updateleft();
            }
        }
        if ( (EnemyVe.size() == 0) || mort==1) {

            // 82 is R's key code. Only the lists and the fields set in setup() are reset, so the
            // ship keeps its last x position.
            if (keyCode == 82) {
                for (int i = MissilesE.size()-1; i >= 0; i--) {
                    MissilesE.remove(i);

                }
                for (int j = EnemyVe.size()-1; j >= 0; j--) {

                    EnemyVe.remove(j);


                }
                for (int k = Missiles.size()-1; k >= 0; k--) {

                    Missiles.remove(k);

                }

                setup();
            }
        }
    }
    

    public void keyReleased() {

        if (EnemyVe.size() != 0 && mort==0) {
            // Firing happens on key release, so holding space gives one missile. Each spawn()
            // draws at the ship's current centre.
            if (keyCode == 32) {

                Missiles.add(new Missile());
                for (Missile m : Missiles) {
                    m.spawn();
                }
            }
        }
    }

    class EnemyV {

        int xpos = 10, ypos = 10, deltaX = 30, deltaXd = deltaX;


        /**
         * Used only while building the formation. Each call moves one step, and at an edge it
         * drops 30 px and reverses with an extra 25: 30 becomes -55 once xpos passes 974
         * (width-50).
         */
        public void draw() {
            rect(xpos, ypos, 10, 10);
            xpos = xpos + deltaX;
            if (xpos > width - 50) {

                ypos += 30;
                deltaX = -deltaX - 25;

            }
            if (xpos < 30) {

                ypos += 30;
                deltaX = -deltaX + 25;
            }

        }

        /**
         * When a step would cross 974 or go below 30, the step is undone and the enemy drops 30
         * and reverses. For example, at xpos 970 with deltaX 30, 1000 > 974, so xpos returns to
         * 970, ypos gains 30 and deltaX becomes -30.
         */
        public void update() {

            xpos = xpos + deltaX;
            if (xpos > width - 50) {

                xpos = xpos - deltaX;
                ypos += 30;
                deltaX = -deltaX;

            }
            if (xpos < 30) {

                xpos = xpos - deltaX;
                ypos += 30;
                deltaX = -deltaX;
            }
            rect(xpos, ypos, 10, 10);
        }

    }

    class Vaisseau {

        int xposv, yposv, largeurv, hauteurv;

        Vaisseau(int l, int h) {

            // The 1024 and 768 match the window size set in settings().
            xposv = (1024 - l) / 2;
            yposv = 768 - h - 10;
            largeurv = l;
            hauteurv = h;

        }

        public void draw() {

            rect(xposv, yposv, largeurv, hauteurv);
        }

        /**
         * Movement stops once xposv exceeds width-70 = 954. Otherwise the ship moves 25 px and a
         * black 25 px strip is painted over the left part it left, and fill is set back to white
         * for later shapes.
         */
        public void updateright() {

            if (xposv > width - (largeurv + 20)) {

                rect(xposv, yposv, largeurv, hauteurv);
            } else {
                xposv += 25;
                rect(xposv, yposv, largeurv, hauteurv);
                fill(0);
                rect(xposv - 25, yposv, 25, hauteurv);
                fill(255);
            }

        }

        /**
         * Movement stops below x = 20, and the 25 px strip on the right is painted black.
         */
        public void updateleft() {

            if (xposv < 20) {

                rect(xposv, yposv, largeurv, hauteurv);
            } else {

                xposv -= 25;
                rect(xposv, yposv, largeurv, hauteurv);
                fill(0);
                rect(xposv + largeurv, yposv, 25, hauteurv);
                fill(255);
            }
        }

        /**
         * Redraws the ship in place after background(0) has cleared the screen.
         */
        public void noupdate() {

            rect(xposv, yposv, largeurv, hauteurv);
        }

    }

        class Missile {

            /**
             * posmi is the missile's current top y and posx is fixed at the ship's centre when the
             * missile is made; posm is set only by spawn().
             */
            int posm, posmi, posx;

            Missile() {

                posmi = v1.yposv - 25;
                posx = v1.xposv + v1.largeurv / 2;
            }

            public void spawn() {

                posm = v1.yposv - 25;

                rect(v1.xposv + v1.largeurv / 2, posm, 5, 20);

            }

            /**
             * Moves up 5 px, draws the 5x20 body, then blacks a 5x5 square 25 px below the new
             * top.
             */
            public void update() {

                posmi -= 5;
                rect(posx, posmi, 5, 20);
                fill(0);
                rect(posx, posmi + 25, 5, 5);
                fill(255);
            }
        }
        class MissileE {

            int posm, posmi, posx;

            MissileE(int pm, int pmi, int px) {

                posm = pm;
                posmi = pmi;
                posx = px;
            }

            /**
             * Paints a black 5x20 rectangle at the start point, so it draws no visible missile.
             */
            public void spawn() {
                fill(0);

                rect(posx, posm, 5, 20);
                fill(255);

            }

            /**
             * The downward twin of Missile.update(): it moves 5 px, draws, and blacks a square 25
             * px above the new top.
             */
            public void update() {

                posmi += 5;
                rect(posx, posmi, 5, 20);
                fill(0);
                rect(posx, posmi - 25, 5, 5);
                fill(255);
            }
        }
    public static void main(String[] passedArgs) {
        // PApplet.main() starts the sketch class by name, and concat appends any command-line
        // arguments after it.
        String[] appletArgs = new String[]{"Space_Invaders_Site_Web"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }

}
