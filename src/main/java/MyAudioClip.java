/*
 * Wraps an AudioClip. downLoad plays and stops it once to force loading, then marks it loaded.
 */
import java.applet.AudioClip;

class MyAudioClip{

public AudioClip clip;
public boolean loaded=false;

MyAudioClip(AudioClip c){

clip=c;

}

public void downLoad(){
if (!loaded){
	try{clip.play();clip.stop();}
	catch(Exception ee){}
	loaded=true;}

}

}
