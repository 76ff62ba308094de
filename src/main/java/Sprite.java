import javax.microedition.lcdui.Graphics;

public final class Sprite
 {
     public int kind;        
     public int screenX;  
     public int screenY;    
     public int width;      
     public int height;   
	 public Game game; 
	 
     public int frames;               //counts the frames of the effect once the sprite is hidden
	 public boolean hidden = false;   //hidden = the sprite itself is no longer drawn, only its effect
	 public boolean marked = false;   //marked = represents whether the bomb or shuriken need to be explode

     public Sprite(Game g, int aKind, int lastFloorX, int lastFloorY, int dirIndex)  
     {
        game = g;         		
		kind = aKind;       	

        // Kinds 1 and 2 are 29x29 markers and kinds 3 and 4 are 17x14; any other kind leaves size
        // and position at 0.
        if (kind == 1 || kind == 2 ) 
		{
		   	width = 29;				//width of a marker
		   	height = 29;  					
							
			if (dirIndex >= -1 && dirIndex <= 1)        //used for the dirIndex == -1, 0, or, 1
			{
				// Centres the marker on the floor point, 2 pixels lower. With lastFloorX 100, 29/2
				// is 14, so screenX is 86 and the marker spans 86 to 114.
				screenX = lastFloorX - width / 2;
				screenY = lastFloorY - height / 2 + 2;
				
			}
							
			else if (dirIndex <= -2)                   //used for the dirIndex == -2 or less
			{
				// For dirIndex -2 or less the marker starts 14 pixels right of the point.
				screenX = lastFloorX + width / 2;
				screenY = lastFloorY - height / 2 + 2;
				
			} 
							
			else if (dirIndex >= 2)                    //used for the dirIndex == 2 or more
			{
				screenX = lastFloorX - width / 2;
				screenY = lastFloorY - height / 2 + 2;
			}
	    }
			//This state represents a bomb or, a shuriken.
	   	if ( kind == 3 || kind == 4) 		
	   	{
		   	width = 17;				//width of bomb or, shuriken
		   	height = 14;  			//height of bomb or, shuriken
							
			if (dirIndex >= -1 && dirIndex <= 1) //used for the dirIndex == -1, 0, or, 1
			{
				// 17/2 is 8, so screenX is lastFloorX - 7; the bottom edge sits 2 pixels below
				// lastFloorY, or 3 when dirIndex is 2 or more.
				screenX = (lastFloorX - width / 2) + 1;//centre the bomb
					 
				screenY = (lastFloorY - height) + 2;

							
			} 
							
			else if (dirIndex <= -2) //used for the dirIndex == -2 or less
			{
				// 17/8 is 2, so screenX is lastFloorX + 1.
				screenX = lastFloorX + (width / 8) - 1;
				screenY = (lastFloorY - height) + 2;
							
			} 
							
			else if (dirIndex >= 2)    //used for the dirIndex == 2 or more
			{
				screenX = (lastFloorX - width / 2) + 1;
				screenY = (lastFloorY - height) + 3;
			}
		}
     		}
			
			//Counts the effect frames while the sprite is hidden
     public final void advance()
     {
		// frames counts only once hidden is set, so frame 1 is the first advance after hiding.
		if(hidden)
			frames++;
     }
	 		//Scrolls mark, bomb and shuriken horizontally by the given amount
	 public final void scroll(int moveX)  
     {
	    screenX -= moveX;
		                   
	    //if it goes off the screen or its effect has run long enough, remove it                   
	    if ( screenX+width < -250 || frames>25)             
		{
           	// Removal happens when the right edge passes x = -250 or after 26 hidden frames.
           	game.sprites.removeElement(this); 
           	System.gc();                   
	    }
     }
				
	//Paints the sprite while it is not hidden
	public final void paint(Graphics g)               
	{
	 	if(!hidden)
		{
		  	if ( kind == 1)
		  	{
			   	// The clip restricts drawing to the sprite rectangle and stays set on g after
			   	// paint returns.
			   	g.setClip(screenX,screenY,width,height);
			    g.drawImage(game.imageBase,screenX,screenY,Graphics.TOP|Graphics.LEFT);
					    
			}
		       
			if (kind == 2)
			{
				g.setClip(screenX,screenY,width,height);
				g.drawImage(game.imageBase,screenX,screenY,Graphics.TOP|Graphics.LEFT);
				g.setClip(screenX+5,screenY+5,8,9);
				g.drawImage(game.overlayImage,screenX+5,screenY+5,Graphics.TOP|Graphics.LEFT);
					    			    	
			}
			   		        
			if ( kind == 3)
			{
			   	g.setClip(screenX,screenY,width,height);
				g.drawImage(game.imageKindThree,screenX,screenY,Graphics.TOP|Graphics.LEFT);
						
			}
					
			if ( kind == 4)
			{
			   	g.setClip(screenX,screenY,width,height);
				g.drawImage(game.imageKindFour,screenX,screenY,Graphics.TOP|Graphics.LEFT);
						
			}
		}
	}
//Draws the effect animation of a hidden sprite and the splash of a marked bomb or shuriken
	public final void paintEffect(Graphics g)          
	{
		if(hidden||marked)
		{
			if (kind == 1 || kind == 2 )  
			{   //marker effect, first frame
				if(frames==1)
				{
					// The clip is a marker-sized box centred on the sprite; frames 1 to 3 shift
					// the image left by 0, one and two marker widths to show successive cells of
					// the strip. Frames above 3 draw nothing.
					g.setClip(screenX+width/2 - game.markerWidth/2, screenY+height/2 - game.markerHeight/2, game.markerWidth, game.markerHeight); 
				    g.drawImage(game.markerImage, screenX+width/2 - game.markerWidth/2, screenY+height/2 - game.markerHeight/2, Graphics.TOP|Graphics.LEFT);			                  			                                         		
		        	
		        }		                   
		       //marker effect, second frame
		     	if(frames==2)
		     	{
		   			g.setClip(screenX+width/2 - game.markerWidth/2, screenY+height/2 - game.markerHeight/2, game.markerWidth, game.markerHeight); 
					g.drawImage(game.markerImage, (screenX+width/2 - game.markerWidth/2)-game.markerWidth, screenY+height/2 - game.markerHeight/2, Graphics.TOP|Graphics.LEFT);	
			            	
			    }
			    //marker effect, third frame
			    if(frames==3)
			    {
				    g.setClip(screenX+width/2 - game.markerWidth/2, screenY+height/2 - game.markerHeight/2, game.markerWidth, game.markerHeight); 
					g.drawImage(game.markerImage, (screenX+width/2 - game.markerWidth/2)-game.markerWidth*2, screenY+height/2 - game.markerHeight/2, Graphics.TOP|Graphics.LEFT);	
		   			            		
				}
		          		                   
		    }
		          
			else if ( kind == 3)    //display the effect of shuriken on the screen  
			{
		        //Displays the shuriken effect frames
			    if(frames==1)
			    {
		    	    // Same strip use with the sprite width: frame 1 draws the cells at one and two
		    	    // widths in turn, later frames the cell at two widths unless
		    	    // game.suppressTrail is set.
		    	    g.setClip(screenX, screenY, width, height); 
					g.drawImage(game.imageKindThree, screenX-width, screenY, Graphics.TOP|Graphics.LEFT);
		     			 
		        }
		        if(frames==1)
		        {
			        g.setClip(screenX, screenY, width, height); 
					g.drawImage(game.imageKindThree, screenX-width*2, screenY, Graphics.TOP|Graphics.LEFT);
		        }
		        else
		        {                            
				    if(frames>1)
				    {
				    	if(!game.suppressTrail)
				   		{
							g.setClip(screenX, screenY, width, height); 
							g.drawImage(game.imageKindThree, screenX-width*2, screenY, Graphics.TOP|Graphics.LEFT);
					    	
					    }
				    	                             		
		        	}
		        	
				}	
		          
				// The 19x18 splash starts at frame 3 and only when marked.
				if(frames>2 && marked)
				{     //display the splash effect of shuriken on the screen                  
					g.setClip(screenX, screenY+2, 19,18); 
			        g.drawImage(game.effectImage, screenX, screenY+2, Graphics.TOP|Graphics.LEFT);
			 
		        }
			                   
				}
				
			     
			else if ( kind == 4)        //display the effect of bomb on the screen  
			{
			     	//Displays the bomb effect frames
					if(frames==1)
					{
				    	g.setClip(screenX, screenY, width, height); 
						g.drawImage(game.imageKindFour, screenX-width, screenY, Graphics.TOP|Graphics.LEFT);
				 			 
			    	}
			    	if(frames==1)
			    	{
						g.setClip(screenX, screenY, width, height); 
						g.drawImage(game.imageKindFour, screenX-width*2, screenY, Graphics.TOP|Graphics.LEFT);
			    	}
					else if(frames>1)
					{
							
			    		if(!game.suppressTrail)
			    		{
							g.setClip(screenX, screenY, width, height); 
							g.drawImage(game.imageKindFour, screenX-width*2, screenY, Graphics.TOP|Graphics.LEFT);
				    	}
		        	}
		        		                  
					if(frames>2&&marked)
					{
						//display the splash effect of bomb on the screen                         
				    	g.setClip(screenX, screenY+2, 19,18); 
						g.drawImage(game.effectImageFour, screenX, screenY+2, Graphics.TOP|Graphics.LEFT);
			    	}
		    }
		}
	}
}
