/*
 * A Processing sketch for Android that first lists paired Bluetooth devices and then draws a
 * measuring-car dashboard. The dashboard has a speed dial with a peak needle, a seven-segment
 * distance readout, a ten-minute needle and three on-screen switches. The switches send one-byte
 * commands to the device that last sent data. Newline-terminated frames received over Bluetooth
 * update distance, speed and their units. The isConfiguring flag switches draw between the device
 * list and the dashboard, and it also gates incoming data.
 */
package processing.test.flaman;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import ketai.net.bluetooth.KetaiBluetooth;
import ketai.ui.KetaiList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class Flaman extends PApplet {
int WinLarg = 650;
int WinHaut = 1050;

PFont fontDist;
PFont fontUnits;
PFont fontDymo;
PFont fontInfo;

PImage fond;
PImage cadran;
PImage top;
PImage wagon;
PImage bouton_on;	
PImage bouton_off;
PImage aiguille_noire;
PImage aiguille_rouge;
PImage aiguille_bleue;
PImage aiguille_minutes;

ArrayList<Switch> interrupteurs = new ArrayList<>();


// position geometriques des instruments
int Dx;
int Dy;
int Dh;
int Dl;
int Ypos;
int Xpos;

int XM;
int YM;
int X0;
int Y0;
int P0;
int P200;
int Vx;
int Vy;
float Amax;
float X1;
float X2;
float Y1;
float Y2;

// ========================================================
// variables a gerer pour le programme principal
int vitesse;
int distance;
String Ud = "mm";
String Uv = "mm/s";
float Angle;
String trame = "en attente de reception";

@Override
public void settings(){
	// The display size replaces the 650x1050 defaults, so every position derived from WinLarg
	// scales with the screen width.
	WinLarg = displayWidth;
	WinHaut = displayHeight;
    size( WinLarg, WinHaut,P3D);        // fullscreen et OpenGL!
}

@Override
public void setup(){
	 // only portrait mode supported
  orientation(PORTRAIT);
  background(65, 160, 146);
  setup_BT();
  
  fond = loadImage("fond.png"); 
  cadran = loadImage("cadran.png");
  top = loadImage("top.png");
  bouton_on = loadImage("bouton_on.png");
  bouton_off = loadImage("bouton_off.png");
  wagon = loadImage("Wagon.png");
  aiguille_noire = loadImage("aiguille_noire.png");
  aiguille_rouge = loadImage("aiguille_rouge.png");
  aiguille_bleue = loadImage("aiguille_bleue.png");
  aiguille_minutes = loadImage("aiguille_minutes.png");

  fontDist = createFont("DSEG7Classic-BoldItalic.ttf", WinLarg*0.06f);
  fontUnits = createFont("arialbd.ttf", WinLarg*0.025f);
  fontDymo = createFont("Dymo.ttf", WinLarg*0.06f);

  fontInfo = createFont("SansSerif", WinLarg*0.03f);

  // Dx,Dy is the right/baseline anchor of the distance text. With WinLarg=1000 the box spans x=535
  // to 990 and is 80 high.
  Dx = (int)(WinLarg*0.89f);
  Dy = (int)(WinLarg*0.085f);
  Dl = (int)(WinLarg*0.355f);
  Dh = (int)(WinLarg*0.08f);

  P0=0;
  // Speeds from 0 to 200 map linearly onto needle angles from 0 to 180 degrees.
  P200=180;
  X0 = (int)(WinLarg*0.496f);
  Y0 = (int)(WinLarg*0.655f);
  XM = (int)(WinLarg*0.604f);
  YM = (int)(WinLarg*0.547f);
  Xpos=0;
  Ypos=0;
  Vx = X0;
  Vy = (int)(Y0*0.575f);
  // This touch rectangle lowers the peak needle: while it is pressed, Amax closes 5% of its gap to
  // Angle each frame.
  X1 = WinLarg*0.55f + Xpos;
  X2 = WinLarg*0.64f + Xpos;
  Y1 = WinLarg*0.60f + Ypos;
  Y2 = WinLarg*0.68f + Ypos;
  imageMode(CENTER);
  // The layout was designed for a 725-px-wide screen. At WinLarg=1450 the factor is 2.0, so the
  // switches sit at y=1860 and are 120x180.
  float Agrandissement = 1.0f*WinLarg/725;  // coeffcient de taile des objets
 
  // The first two switches are momentary and send 'u' and 'r' on each press. The third toggles,
  // sending 'a' when it turns on and 'e' when it turns off.
  interrupteurs.add(new Switch(WinLarg/4, (int)(930*Agrandissement), (int)(60*Agrandissement), (int)(90*Agrandissement), bouton_on, bouton_off, 'u', ' ', true));
  interrupteurs.add(new Switch(WinLarg/2, (int)(930*Agrandissement), (int)(60*Agrandissement), (int)(90*Agrandissement), bouton_on, bouton_off, 'r', ' ', true));
  interrupteurs.add(new Switch(WinLarg *3/4, (int)(930*Agrandissement), (int)(60*Agrandissement), (int)(90*Agrandissement), bouton_on, bouton_off, 'a', 'e', false));
 
}

/**
 * Bluetooth data is ignored while this is true.
 */
boolean isConfiguring = true;

@Override
public void draw() {

	if (isConfiguring == false) {

		if (mousePressed) {
			if (mouseX>X1 && mouseX<X2 && mouseY > Y1 && mouseY < Y2)
				Amax = Angle + (Amax-Angle)*0.95f;
			else if (mouseY < WinHaut*0.5f) {
				// Touching the upper half simulates readings. The x position maps to a speed from
				// -200 to 200. The y position maps to a distance from 10000 down to 0 over a span
				// equal to the width, so with width 1000 and mouseY=250 the distance is 7500.
				vitesse = (int)(map(mouseX,0,width,-200,200));
				distance = (int)(map(mouseY,0,width,10000,0));
			}
		}
		// The sign is dropped, so a speed of -100 gives 90 degrees (PI/2). map does not clamp, so
		// speeds above 200 turn the needle past 180 degrees.
		Angle = (radians(map(abs(vitesse),0,200,P0,P200)));
		if (Angle >Amax) Amax = Angle;

		background(65, 160, 146);
		translate(Xpos,Ypos);
		
		pushMatrix();
		draw_fond();
		for (Switch s : interrupteurs) {
			s.Draw();
		}
		popMatrix();
		println(frameRate);
	} else
		draw_BT();
}

// ==========================================================
// Gestion du Bluetooth
KetaiBluetooth bt;
KetaiList klist;
ArrayList devicesDiscovered = new ArrayList();

@Override
public void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);
  // setup_BT calls bt.start(), so bt must already exist by then.
  bt = new KetaiBluetooth(this);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data)
{
  bt.onActivityResult(requestCode, resultCode, data);
}

public void onKetaiListSelection(KetaiList klist)
{
  String selection = klist.getSelection();
  bt.connectToDeviceByName(selection);

}

public void setup_BT()
{
  bt.start();
  isConfiguring = true;
}

public void draw_BT()
{
  background(78, 93, 75);       // fond
  // draw_BT clears the flag right after opening the list, so it runs for one frame only and the
  // dashboard is drawn behind the list from then on.
  klist = new KetaiList(this, bt.getPairedDeviceNames());  // liste le nom des modules appairables
  isConfiguring = false;
}

	// ==================================================================
	// variables exploitees pour le dialogue BT

	String recu = ""; // chaine des caracteres recus par le BT
	/**
	 * One-byte buffer reused by every envoi_octet call.
	 */
	byte cmde[] = new byte[1];
	String Dev_Add = "";

	//=========================================================
	// recuperation des donnees recues par le BT

	public void onBluetoothDataEvent(String who, byte[] data) {
		if (isConfiguring)
			return;

	  // Commands are sent back to whichever device sent data last.
	  Dev_Add = who;
	  
	  // Bytes pile up across events, and each event extracts every complete line. Any text
	  // after the newline stays in recu for later events.
	  recu += new String(data);
		int ind = recu.indexOf("\n");
		while (ind!=-1){
			trame = recu.substring(0,ind);
			recu = recu.substring(ind+1);
			
			// The fields sit at fixed offsets. For "D   1234mm,    -56mm/s", the comma is at 10,
			// so distance=1234 and Ud="mm". The length is 22, so vitesse=-56 and Uv="mm/s". A
			// field that is not numeric makes parseInt throw.
			ind = trame.indexOf(",");   	// Recherche des informations
			if (ind!=-1) {               	// arrivees avec une etiquette 
				if (ind>9) {
					distance = Integer.parseInt(trim(trame.substring(ind-9,ind-2)));
					Ud = trame.substring(ind-2,ind);	
				}
				ind = trame.length();
				if (ind>11) {
					vitesse = Integer.parseInt(trim(trame.substring(ind-10,ind-4)));
					Uv = trame.substring(ind-4,ind);
				}
			}
			ind = recu.indexOf("\n");
		}
	}
	  
  public void envoi_octet(byte x)
  {
    cmde[0] = x;
    bt.write(Dev_Add, cmde);
  }

public void draw_fond() {
	pushMatrix();
	float Agrandissement = 1.0f*WinLarg/725;  // coeffcient de taile des objets
	// Agrandissement*1050/2 puts the background at the vertical centre of the 725-based layout.
	translate(WinLarg/2, Agrandissement*1050/2f);
	image(fond,  0,  0, WinLarg*1.01f, Agrandissement*950);
	popMatrix();
	
	pushMatrix();
	translate(WinLarg/2,930*Agrandissement);
	fill(220);
	// Light plates behind the "feux", "RAZ" and "unites" labels.
	rect(WinLarg*0.115f,-WinLarg*0.017f,WinLarg*0.095f,WinLarg*0.04f);
	rect(-WinLarg*0.11f,-WinLarg*0.017f,WinLarg*0.07f,WinLarg*0.04f);
	rect(-WinLarg*0.42f,-WinLarg*0.017f,WinLarg*0.13f,WinLarg*0.04f);
	textFont(fontDymo);
	textAlign(LEFT);
	fill(10);
	text("unites",-WinLarg*0.42f,WinLarg*0.0225f);
	text("RAZ",-WinLarg*0.11f,WinLarg*0.0225f);
	text("feux",WinLarg*0.115f,WinLarg*0.0225f);
	popMatrix();

	// The dial and needles use a separate scale based on a width of 1420.
	Agrandissement = 1.0f*WinLarg/1420; 
	pushMatrix();
	translate(X0,Y0);
	image(cadran, 0, -WinLarg/6.35f, Agrandissement*1042, Agrandissement*602);
	popMatrix();
	
	// Affichage de la distance parcourue
	fill(20);
	rect(Dx-Dl,Dy-Dh, Dl+0.1f*WinLarg, Dh);
	textFont(fontDist);
	fill(65,65,0);
	textAlign(RIGHT);
	// All segments are drawn dimmed first, so the real value appears over unlit digits.
	text("-888888",Dx-(int)(WinLarg*0.01f),Dy - (int)(WinLarg*0.01f));
	fill(250,250,0);
	text(distance,Dx-(int)(WinLarg*0.01f),Dy - (int)(WinLarg*0.01f));
	textFont(fontUnits);
	textAlign(RIGHT);
	fill(250,250,0);
	textSize(WinLarg*0.05f);
	text(Ud,Vx*1.99f,Vy/5);
	fill(20);
	textAlign(CENTER);
	textSize(WinLarg*0.025f);
	text(Uv,Vx, Vy);
	text("Min.",XM*1.01f,YM*0.965f);

	pushMatrix();
	translate(XM,YM);
	// The angle is PI*(0.5 + ((minutes mod 10)*0.2)). At 3.5 minutes this gives 1.2*PI, and the
	// needle completes a turn every ten minutes.
	rotate(PI*(0.5f+(minute()+(second()/60.f))%10*.2f));  //  un tour en 10 minutes						
	image (aiguille_minutes, -WinLarg/32.76f, 0, Agrandissement*135, Agrandissement*51);
	popMatrix();
	
	pushMatrix();
	translate(X0,Y0);
	rotate(Angle);
	// A blue needle marks reverse speed.
	if (vitesse <0)
		image (aiguille_bleue, -WinLarg/5.94f, 0, 535*Agrandissement, 52*Agrandissement);
	else
		image (aiguille_noire, -WinLarg/5.94f, 0, 535*Agrandissement, 52*Agrandissement);
	// This rotation is relative to the current one, so the red needle ends up at Amax.
	rotate(Amax-Angle);
	image (aiguille_rouge, -WinLarg/5.94f, 0, 535*Agrandissement, 52*Agrandissement);
	popMatrix();

	// image du haut du pupitre
	pushMatrix();
	// The scale goes back to the 725-based factor for the top overlay and the footer.
	Agrandissement = 1.0f*WinLarg/725;  // coeffcient de taile des objets
	translate(WinLarg/2, Agrandissement*1001/2f);
	image(top,  0,  0, WinLarg*1.01f, Agrandissement*905);
	popMatrix();

	// Dessin et texte en bas
	textFont(fontUnits);
	textSize(50*Agrandissement);
	textAlign(CENTER);
	fill(0);
	text("Wagon de",WinLarg/4,1150*Agrandissement);
	text("mesure",WinLarg/4,1200*Agrandissement);
	image(wagon, WinLarg*0.75f,1160*Agrandissement, Agrandissement*324,Agrandissement*225);

	// Affichage de la trame recue par le Bluetooth
	fill(0);
	textAlign(RIGHT);
	textFont(fontInfo);
	text(trame,WinLarg*0.95f,1030*Agrandissement);
}

/**
 * An on-screen button that uses imgOn/imgOff as its hit box, centred at (x,y). Draw must run every
 * frame, because it both reads the touch state and paints the button.
 */
class Switch {

	private int x;
	private int y;
	private int largeur;
	private int hauteur;
	private PImage imgOn;
	private PImage imgOff;
	private char cmdeOn;
	private char cmdeOff;
	private Boolean impulse;
	
	/**
	 * etatMouse latches for as long as the finger stays down, so one press sends only one byte.
	 */
	private Boolean etatMouse;
	private Boolean etatSwitch;

	public Switch(int x, int y, int largeur, int hauteur, PImage imgOn, PImage imgOff, char cmdeOn, char cmdeOff, Boolean impulse) {
		this.x = x;
		this.y = y;
		this.largeur = largeur;
		this.hauteur = hauteur;
		this.imgOn = imgOn;
		this.imgOff = imgOff;
		this.cmdeOn = cmdeOn;
		this.cmdeOff = cmdeOff;
		this.impulse = impulse;
		etatMouse = false;
		etatSwitch = false;
	}
	
	public void Draw() {
		// On release a momentary switch goes back to off, and the latch resets for every switch.
		if (!mousePressed) {
			if (impulse) {
				etatSwitch = false;
			}
			etatMouse = false;
		} else {
			if (mouseX>=x-largeur/2 && mouseX<=x+largeur/2 && mouseY>=y-hauteur/2 && mouseY<=y+hauteur/2) {
				if (impulse) {
					if (!etatMouse) {
						etatMouse = true;
						etatSwitch = true;
						envoi_octet((byte) cmdeOn);
					}
				} else {
					if (!etatMouse) {
						etatMouse = true;
						if (etatSwitch)
							envoi_octet((byte) cmdeOff);
						else
							envoi_octet((byte) cmdeOn);
						// The toggle state flips only after the byte matching the previous state
						// has been sent.
						etatSwitch = !etatSwitch;
					}
				}
			}
		}
		pushMatrix();
		// Image mode is set again here because each image is drawn centred on (x,y).
		imageMode(CENTER);
		translate(x,y);
		if (etatSwitch) {
			image(imgOn,0,0,largeur,hauteur);
		} else {
			image(imgOff,0,0,largeur,hauteur);
		}
		popMatrix();
	}
}
}
