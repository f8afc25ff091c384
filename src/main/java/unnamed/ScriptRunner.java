/*
 * Runs the game's story scripts. Commands are String arrays whose first element names the command,
 * and they wait in one queue. The queue is filled by the constructor, scene loads, map triggers,
 * random encounters and by commands themselves. runScript interprets commands in order until one
 * has to wait. update is called each tick and does six jobs: it runs the queue only when nothing
 * is pending and no delay remains, advances the step-by-step payment dialog, pauses or resumes
 * scene sprites from lockCount, updates the active screens and the text box, and animates the poem
 * text. Party, reserve, money, missions and marks are kept in public fields.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

////////////////////////////////////////////////
//话本脚本运行
///////////////////////////////////////////////
public final class ScriptRunner{
	/**云层效果*/
	public boolean clouds=false;
	/**光照效果*/
	public boolean light=false;

	/**
	 * Host canvas. setCavStatus sets its status byte to 1 around loading work and back to 0
	 * afterwards, and the canvas also serves repaints, properties and reset.
	 */
	public GameCanvasHost canvas;

	/**等待计数,大于0时暂停执行脚本*/
	public int pending;

	/**脚本延时*/
	private int delayTicks;

	/**锁定计数,大于0时场景精灵暂停*/
	public int lockCount;

	/**
	 * Records whether update has already disabled the scene's sprites, so setSpritesEnabled is
	 * called only when lockCount moves between zero and nonzero; loadScene resets it to false.
	 */
	private boolean spritesPaused;

	/**
	 * Recomputed from pending at the start of every update and forced true by showMessage; while
	 * it is true, update does not call runScript.
	 */
	private boolean blocked;

	/**队伍*/
	public Vector party=new Vector();

	/**离队成员*/
	public Vector reserve=new Vector();

	/**主角精灵图片路径*/
	public String playerSprite;

	/**
	 * ActorType key applied to the player sprite; sanimation replaces it only when ResourceCache
	 * knows the new key.
	 */
	public String playerAnimation="4*2*3";

	/**
	 * Speed index of the player, written by cspeed when the sprite id is 0; the same index selects
	 * an entry of ProtocolConstants.moveSpeeds.
	 */
	public byte playerSpeed=2;

	/**金钱*/
	public int money;

	/**任务*/
	public Vector mis=new Vector();

	/**标记,每4个元素一组*/
	public Vector marks=new Vector();

	/**
	 * Result of the latest random command, which calls Collision.random with the command's bound.
	 */
	public int random;

	/**禁止随机遇敌*/
	public boolean noFight;

	/**
	 * Turned on by loadScene and by nfopen 1. nfopen 0 turns it off and, if spriteSwapped was set,
	 * queues an splayer command that restores the player image.
	 */
	public boolean nfOpen;

	/**
	 * While this is true, maybeStartEncounter never starts a fight; nfopen 0 clears it.
	 */
	public boolean spriteSwapped=false;

	public int state;

	public int mode;

	public int frame;

	public int scrollLeft;

	public int scrollTop;

	/**
	 * Answer from the last confirmation dialog; the payment steps treat 0 as accept and any other
	 * value as cancel.
	 */
	public int choice;

	/**
	 * Set from the fight command's first argument, and mustWin from its second; random encounters
	 * always set both to 1.
	 */
	public int canEscape;

	public int result;

	public int mustWin;

	private boolean actedOnce;

	/**
	 * Ten scratch slots addressed by number from scripts. caction stores a split action array and
	 * cserial stores a RingBuffer of split commands. saction, sserial and csprite read them back
	 * by slot. dserial clears every slot, and switchView and loadScene clear slot 0.
	 */
	private Object[]arrayString=new Object[10];

	/**
	 * Queue of pending script commands, a ring buffer with capacity 384.
	 */
	private RingBuffer bStack=new RingBuffer(384);

	/**本次执行是否运行了指令*/
	private boolean triggered;

	/**
	 * Reused one-element wrapper that lets pushCommands treat a single command as a list with one
	 * entry.
	 */
	private Object[]anyWrapArr=new Object[1];

	private TitleView title;

	private InventoryScreen bagScreen;

	private BattleScreen battleScreen;

	private TradeScreen merchantScreen;

	/**
	 * Scene screen, also stored as screens[4]; most script commands act on its sprites and layers.
	 */
	public GameMap sceneScreen;

	/**
	 * Screens indexed by the numbers that switchView takes: 0 title, 1 bag, 2 shop, 3 battle, 4
	 * scene.
	 */
	private GameState screens[];

	/**
	 * Index into screens of the active view, or -1 before the first switchView.
	 */
	public int view=-1;

	/**
	 * Evaluates the condition text of if commands; it is constructed with this runner.
	 */
	private ExprParser parser=new ExprParser(this);

	/**背景地图*/
	public String bgMap="";

	/**音乐*/
	public String playName=null;

	/**
	 * Mode passed to Sound.play together with playName by the psound command.
	 */
	public int playMode=0;

	/**
	 * While this is true, paint skips the screens and effects unless forceRepaint is set, and
	 * startPoem acts only while it is true.
	 */
	public boolean typing=false;

	/**
	 * Set by startPoem so that the next paint redraws the full screens once; after that only the
	 * text, poem and overlay layers are drawn.
	 */
	private boolean forceRepaint=false;

	private MessagePopup textBox;

	/**
	 * Set after notices; for info commands it follows the optional third field, where 1 means
	 * true.
	 */
	public boolean infoShown=false;

	/**诗歌显示框*/
	private TextLayout poeNewText=new TextLayout(this);

	/**
	 * Set by the wobble command: 1 turns it on, any other value turns it off.
	 */
	public boolean wobble=false;

	/**
	 * Current step of the payment dialog run by update. 0 means idle, 1 to 7 are the dialog
	 * stages, and 9 or any other value ends the dialog and releases pending and lockCount.
	 */
	private int payStep=0;

	/**
	 * Selects the payment flow that beginFight started. Types 0, 1, 3, 4 and 8 have texts and
	 * unlocks; any other type ends at step 9.
	 */
	private int battleType=-1;

	/**
	 * Arguments of that flow. Element 0 is the unlock slot, and for types 0 and 1 further elements
	 * carry level-up or money data.
	 */
	private int[]battlePram=null;

	/**
	 * Set to true when a type 3 payment succeeds; beginFight clears it.
	 */
	public boolean fightStrt=false;

	/**累计付费金额*/
	public int verify;

	/**
	 * Loaded from the stored record last, or 0 when the read returns 9999.
	 */
	public int last;

	/**缴费记录*/
	private static int paidLimit=0;

	/**备份记录数量*/
	private static int cnt=2;

	/**
	 * Reads the stored totals, builds the five screens and queues a single init command. init does
	 * the heavy table loading on the first update that runs the queue. Collision and Transition
	 * are given this runner before any screen is built.
	 */
	public ScriptRunner(GameCanvasHost canvas){
		this.canvas=canvas;
		setCavStatus(true);
		//load:加载
		Painter.init();
		Collision.openStore("member");
		// A read of 9999 counts as no stored value, so the total starts at 0.
		int v=Collision.readRecord("verify");
		verify=v!=9999?v:0;
		int l=Collision.readRecord("last");
		last=l!=9999?l:0;
		loadPaidLimit();

		//init:初始化
		Collision.setGame(this);
		Transition.setGame(this);
		textBox=new MessagePopup(this);
		title=new TitleView(this);
		bagScreen=new InventoryScreen(this);
		merchantScreen=new TradeScreen(this);
		battleScreen=new BattleScreen(this);
		sceneScreen=new GameMap(this);
		// Positions in this array must match the view numbers used by switchView and by the stage
		// command.
		screens=new GameState[5];//主开始界面
		screens[0]=title;
		screens[1]=bagScreen;
		screens[2]=merchantScreen;
		screens[3]=battleScreen;
		screens[4]=sceneScreen;//探索页面
		// The queue starts holding only init, which loads the tables and opens the title view.
		bStack.clear();
		String[]str=new String[1];
		str[0]="init";
		bStack.enqueue(str);

		// Selects save slot 0 before any script runs.
		Collision.selectSlot(0);
		setCavStatus(false);
	}

	/**
	 * Maps true to status byte 1 and false to 0; callers put true before loading work and false
	 * after it.
	 */
	private void setCavStatus(boolean c){
		if(c)canvas.setStatus((byte)1);
		else canvas.setStatus((byte)0);
	}

	public final void repaint(){
		canvas.requestRepaint();
	}

	/**
	加入队列
	hasNew:true时新指令先执行,原有未执行完的指令排到其后
	*/
	public final boolean pushCommands(Object[]command,boolean hasNew){
		// Returns false and leaves the queue unchanged for null or empty input. A bare String[] is
		// one command and is wrapped in anyWrapArr; otherwise each element of the array is one
		// command.
		if(command!=null&&command.length>=1){
			if(command instanceof String[]){
				anyWrapArr[0]=command;
				command=anyWrapArr;
			}
			Object[]oldEvent=null;
			// With hasNew, everything still queued is drained first and enqueued again after the
			// new commands. For a queue [A,B] and new commands [C], the result is [C,A,B].
			if(hasNew&&bStack.size>0){
				oldEvent=new Object[bStack.size];
				for(int i=0;i<oldEvent.length;i++){
					oldEvent[i]=bStack.dequeue();
				}
			}
			for(int i=0;i<command.length;i++){
				bStack.enqueue(command[i]);
			}
			if(oldEvent!=null){
				for(int i=0;i<oldEvent.length;i++){
					bStack.enqueue((String[])oldEvent[i]);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Linear search by fighterId that returns the index or -1; aplayer uses it so that party and
	 * reserve never hold the same id twice.
	 */
	private static int findFighter(Vector players,int verId){
		for(int i=0;i<players.size();i++){
			if(((Fighter)players.elementAt(i)).fighterId==verId){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Runs queued commands in order until the queue is empty or a command that must wait returns;
	 * commands that only change state fall through to the next one. Most commands are matched in
	 * one else-if chain. A second group of separate checks (asave, poem, reset, init and others)
	 * is then tried for the same command.
	 */
	private void runScript(){
		int b,c,depth,i;
		String[]x;
		while(bStack.size>=1){
			x=(String[])bStack.dequeue();
			//控制语句
			if(x[0].equals("if")){
				depth=1;
				parser.setExpression(x[1]);
				boolean d=parser.parse();
				if(!d){
					//找到与if配套的end语句
					String[]tmp;
					do{
						tmp=(String[])bStack.dequeue();
						if(tmp[0].equals("if"))
							depth++;
						if(tmp[0].equals("end")){
							depth--;
						}
					}while(tmp!=null&&depth!=0);
					continue;
				}
			}
			// An end line only closes an if block and does not count as work done.
			if(x[0].equals("end")){
				continue;
			}
			// Any command other than if and end marks this run as having done work; tryTrigger
			// reports this flag.
			triggered=true;
			if(x[0].equals("halt")){
				// Drops every queued command and stops the run.
				bStack.clear();
				return;
			}
			//说话
			if(x[0].equals("say")){
				// Shows a line from speaker x[1] with portrait x[2]. Returning leaves the rest of
				// the queue in place, and blocked keeps this update from running it.
				b=Integer.parseInt(x[1]);
				c=Integer.parseInt(x[2]);
				showMessage(b,c,x[3],null,false);
				return;
			}
			//多选项对话
			if(x[0].equals("choose")){
				b=Integer.parseInt(x[1]);
				c=Integer.parseInt(x[2]);
				showMessage(b,c,x[3],x[4],false);
				return;
			}
			if(x[0].equals("info")){
				c=0;
				// An info message has no speaker; an optional third field of 1 sets infoShown.
				showMessage(-1,c,x[1],null,true);
				infoShown=false;
				if(x.length>2) {
					if(x[2].equals("1")) infoShown=true;
					else infoShown=false;
				}
				return;
			}else if(x[0].equals("fight")){
				startFight(x);
				return;
			}else if(x[0].equals("trigger")){
				// Queues the toggle's commands behind the current queue, not ahead of it.
				pushCommands(ResourceCache.useToggle(Integer.parseInt(x[1])),false);
			}else if(x[0].equals("item")){
				c=Integer.parseInt(x[1]);
				int count=Integer.parseInt(x[2]);
				Item book;
				//道具数量上限99
				if((book=ResourceCache.getItem(c)).count+count>99){
					count=99-book.count;
					showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ITEM_FULL),null,true);
					infoShown=true;
				}
				ResourceCache.addItem(c,count);
			}else if(x[0].equals("money")){
				// Adds the amount through spendMoney without the purchase cap, then raises a
				// negative balance to 0.
				int amount=Integer.parseInt(x[1]);
				if(x.length>=2){
					spendMoney(amount,false,false);
				}else{
					spendMoney(amount,true,false);
				}
				if(money<0){
					money=0;
				}
			}else if(x[0].equals("backward")){
				sceneScreen.findSpriteById(0).hit=true;
				return;
			}else if(x[0].equals("map")){
				// Writes one cell of the chosen layer at index y0*widthTiles+x0. Type 0 is the
				// tile layer, 1 the overlay layer, and any other value the collision layer.
				GameMap gm=sceneScreen;
				int type=Integer.parseInt(x[1]);
				int x0=Integer.parseInt(x[2]);
				int y0=Integer.parseInt(x[3]);
				int data=Integer.parseInt(x[4]);
				byte[]arr=null;
				switch(type){
				case 0:
					arr=gm.tileLayer;
					if(data>0){
						// Shift binds looser than plus, so this is (x0+1)*16: x0 of 2 gives 48.
						// The camera offset is then added, and the tile is drawn at once.
						int a0=x0+1<<4;
						int a1=y0+1<<4;
						a0+=gm.camX;
						a1+=gm.camY;
						Painter.drawTile(gm.bgPicPath,a0,a1,data);
					}
					break;
				case 1:
					arr=gm.overlayLayer;
					break;
				default:
					arr=gm.collisionLayer;
					break;
				}
				arr[y0*gm.widthTiles+x0]=(byte)data;
				// Marks the map for redraw so the changed cell appears.
				gm.needsRedraw=true;
			}else if(x[0].equals("random")){
				b=Integer.parseInt(x[1]);
				random=Collision.random(b);
			}else if(x[0].equals("caction")){
				// Splits x[2] on '/' and ',' and stores the result in scratch slot x[1].
				arrayString[Integer.parseInt(x[1])]=Collision.split(x[2],'/',',');
			}else if(x[0].equals("saction")){
				// Gives sprite x[1] the action array from slot x[2] and stops this run.
				sceneScreen.findSpriteById(Integer.parseInt(x[1])).actionScript=(Object[])arrayString[Integer.parseInt(x[2])];
				return;
			}else if(x[0].equals("cserial")){
				String a=x[2];
				int a1=Integer.parseInt(x[1]);
				arrayString[a1]=new RingBuffer(Collision.split(a,'/',','));
			}else if(x[0].equals("sserial")){
				int a2=Integer.parseInt(x[1]);
				sceneScreen.findSpriteById(a2).setScript((RingBuffer)arrayString[Integer.parseInt(x[2])]);
				return;
			}else if(x[0].equals("dserial")){
				// Clears every scratch slot and requests garbage collection.
				for(i=0;i<arrayString.length;i++){
					arrayString[i]=null;
				}
				System.gc();
			}else if(x[0].equals("scenter")){
				// Makes the camera follow sprite x[1].
				sceneScreen.playerSprite=sceneScreen.findSpriteById(Integer.parseInt(x[1]));
			}else if(x[0].equals("pcenter")){
				b=Integer.parseInt(x[1]);
				c=Integer.parseInt(x[2]);
				int speed=Integer.parseInt(x[3]);
				GameMap gm=sceneScreen;
				// Tile coordinates become pixel targets as tile times 16 plus an offset; tile row
				// 3 gives 70. A pan starts only if none is running. It detaches the camera from
				// the player and raises pending, so the queue waits.
				int ch=(c<<4)+22;
				if(!gm.cameraMoving){
					gm.panTargetX=(b<<4)+12;
					gm.panTargetY=ch;
					gm.cameraSpeed=speed;
					gm.playerSprite=null;
					gm.cameraMoving=true;
					gm.game.pending++;
				}
				return;
			}else if(x[0].equals("csprite")){//创建副人物
				// The 17-field form builds a full actor from named scripts and tilesets and from
				// scratch slots x[12] and x[14]. The short form builds a still actor with the
				// default animation key, a numbered image and draw offsets.
				if(x.length==17){
					int a5=Integer.parseInt(x[1]);//id
					String name2=x[2];//名字
					int a3=Integer.parseInt(x[3]);
					int a4=Integer.parseInt(x[4]);
					int actionId=Integer.parseInt(x[5]);
					int scanner=Integer.parseInt(x[6]);
					int status=Integer.parseInt(x[7]);
					int state=Integer.parseInt(x[8]);

					ActorType	behavior=ResourceCache.getScript(x[9]);
					String path=new StringBuffer().append("/sprite/").append(x[10]).toString();
					TileChecker monsterBehavior=ResourceCache.getTileset(x[11]);
					RingBuffer act=(RingBuffer)arrayString[Integer.parseInt(x[12])];
					byte force=(byte)Integer.parseInt(x[13]);
					Object[]data=(Object[])arrayString[Integer.parseInt(x[14])];
					// The two size arguments passed to getImage come from x[15] and x[16], or are
					// 25 and 45 when either field is 0.
					if(!x[15].equals("0")&&!x[16].equals("0")){
						ResourceCache.getImage(path,Integer.parseInt(x[15]),Integer.parseInt(x[16]),-1);
					}else{
						ResourceCache.getImage(path,25,45,-1);
					}
					Actor sprite=new Actor(a5,name2,a3,a4,(byte)actionId,(byte)scanner,(byte)status,(byte)state,behavior,path,monsterBehavior,act,force,data);
					// The actor is given the map size and the collision layer before it joins the
					// scene.
					sprite.setMap(sceneScreen.widthTiles,sceneScreen.heightTiles,sceneScreen.collisionLayer);
					sceneScreen.addSprite(sprite);
				}else{
					int a5=Integer.parseInt(x[1]);//id
					int a3=Integer.parseInt(x[2]);
					int a4=Integer.parseInt(x[3]);
					ActorType behavior=ResourceCache.getScript("1*1*1");
					String path=new StringBuffer().append("/sprite/").append(Integer.parseInt(x[4])).toString();
					TileChecker monsterBehavior=ResourceCache.getTileset("still");
					ResourceCache.getImage(path,-1,-1,1);
					Actor sprite=new Actor(a5,"",a3,a4,(byte)0,(byte)0,(byte)0,(byte)1,behavior,path,monsterBehavior,null,(byte)0,null);
					sprite.setMap(sceneScreen.widthTiles,sceneScreen.heightTiles,sceneScreen.collisionLayer);
					sprite.drawOffsetX=(short)Integer.parseInt(x[5]);
					sprite.drawOffsetY=(short)Integer.parseInt(x[6]);
					sceneScreen.addSprite(sprite);
				}
			}else if(x[0].equals("dsprite")){
				int a6=Integer.parseInt(x[1]);
				Actor sprite;
				// restoreTile is called before the sprite is removed; an unknown id is ignored.
				if((sprite=sceneScreen.findSpriteById(a6))!=null){//通过ID查找
					sprite.restoreTile();
					sceneScreen.sprites.removeElementAt(sceneScreen.sprites.indexOf(sprite));
				}
			}else if(x[0].equals("control")){
				// Sets the sprite's movement controller from a named tileset entry. The manual
				// controller also pauses the sprite; any other controller unpauses it.
				sceneScreen.findSpriteById(Integer.parseInt(x[1])).setWorld(ResourceCache.getTileset(x[2]));
				if(x[2].equals("manual")){
					sceneScreen.findSpriteById(Integer.parseInt(x[1])).paused=true;
				}else{
					sceneScreen.findSpriteById(Integer.parseInt(x[1])).paused=false;
				}
			}else if(x[0].equals("msprite")){
				b=Integer.parseInt(x[1]);//id
				c=Integer.parseInt(x[2]);//x
				int d=Integer.parseInt(x[3]);//y
				int e=Integer.parseInt(x[4]);//速度
				sceneScreen.findSpriteById(b).moveTo(c,d,(byte)e);
			}else if(x[0].equals("aplayer")){
				b=Integer.parseInt(x[1]);
				// Adds a new fighter only when the id is in neither the party nor the reserve.
				if(findFighter(party,b)<0&&findFighter(reserve,b)<0){
					party.addElement(new Fighter(b,false));
				}
			}else if(x[0].equals("dplayer")){
				b=Integer.parseInt(x[1]);
				if((i=findFighter(party,b))>=0){
					party.removeElementAt(i);
				}
			}else if(x[0].equals("fplayer")){
				b=Integer.parseInt(x[1]);
				// fplayer moves a member to the reserve and jplayer brings one back; an id that is
				// not found does nothing.
				if((i=findFighter(party,b))>=0){
					reserve.addElement((Fighter)party.elementAt(i));
					party.removeElementAt(i);
				}
			}else if(x[0].equals("jplayer")){
				b=Integer.parseInt(x[1]);
				if((i=findFighter(reserve,b))>=0){
					party.addElement(reserve.elementAt(i));
					reserve.removeElementAt(i);
				}
			}else if(x[0].equals("sanimation")){
				ActorType behavior;
				// Only a known animation key is applied, and only then is it remembered in
				// playerAnimation.
				if((behavior=(ActorType)ResourceCache.getScript(x[1]))!=null){
					sceneScreen.findSpriteById(0).setSprite(behavior);
					playerAnimation=x[1];
				}
			}else if(x[0].equals("splayer")){
				// Stores the image path; sprite 0 also gets it when that sprite exists.
				playerSprite=new StringBuffer().append("/sprite/").append(x[1]).toString();
				Actor sprite;
				if((sprite=sceneScreen.findSpriteById(0))!=null){
					sprite.imagePath=playerSprite;
				}
			}else if(x[0].equals("aspeed")){
				b=Integer.parseInt(x[1]);
				byte s=(byte)Integer.parseInt(x[2]);
				sceneScreen.findSpriteById(b).animSpeed=ProtocolConstants.animSpeeds[s];
			}else if(x[0].equals("cspeed")){
				b=Integer.parseInt(x[1]);
				byte s=(byte)Integer.parseInt(x[2]);
				// For sprite 0 the speed index is also kept in playerSpeed.
				if(b==0){
					playerSpeed=s;
				}
				sceneScreen.findSpriteById(b).moveSpeed=ProtocolConstants.moveSpeeds[s];
			}else if(x[0].equals("state")){
				setPlayerState(Integer.parseInt(x[1]),Integer.parseInt(x[2]));
			}else if(x[0].equals("stage")){
				// stage switches views. scene loads a map from its id, union number, union screen
				// and align mode.
				switchView(Integer.parseInt(x[1]),Integer.parseInt(x[2]));
			}else if(x[0].equals("scene")){
				loadScene(Integer.parseInt(x[1]),Integer.parseInt(x[2]),Integer.parseInt(x[3]),Integer.parseInt(x[4]));
			}else if(x[0].equals("black")){
				// Shows text lines through Transition for x[1] ticks. pending and lockCount rise,
				// so the queue and the sprites wait.
				Transition.messageTimer=Integer.parseInt(x[1]);
				Transition.messageLines=x;
				pending++;
				lockCount++;
				return;
			}else if(x[0].equals("shop")){
				startShop(x);
				return;
			}else if(x[0].equals("magic")){
				// For fighter x[2], x[1] equal to 1 learns skill x[3]; any other value forgets it.
				setSkillLearned(Integer.parseInt(x[2]),x[1].equals("1")?true:false,Integer.parseInt(x[3]));
			}else if(x[0].equals("equip")){
				b=Integer.parseInt(x[1]);
				if((i=findFighter(party,b))!=-1){
					Fighter pl=(Fighter)party.elementAt(i);
					Item book=ResourceCache.getItem(Integer.parseInt(x[2]));
					// With no fourth field, or with 1, the item is equipped. Otherwise it is
					// removed, but only when the slot for its type (book.type-10) holds this id.
					if(x.length<4||x[3].equals("1")){
						pl.applyItemEffect(book,true);
					}else if(pl.equippedIds[book.type-10]==book.id){
						pl.applyItemEffect(book,false);
					}
				}
			}else if(x[0].equals("psound")){
				playName=x[1];
				playMode=Integer.parseInt(x[2]);
				Sound.play(playName,playMode);
			}else if(x[0].equals("ssound")){
				Sound.stop();
			}else if(x[0].equals("csound")){
				Sound.setVolume(Integer.parseInt(x[1]));
			}else if(x[0].equals("fadeout")){
				// Sets wipeProgress to 1 for fadeout or -1 for fadein and waits with pending and
				// lockCount raised; in sets it to 0 without waiting.
				pending++;
				lockCount++;
				Transition.wipeProgress=1;
				return;
			}else if(x[0].equals("fadein")){
				pending++;
				lockCount++;
				Transition.wipeProgress=-1;
				return;
			}else if(x[0].equals("in")){
				Transition.wipeProgress=0;
			}else if(x[0].equals("mark")){
				updateMarks(x);
			}else if(x[0].equals("delay")){
				// Stops this run. update counts delayTicks down and runs the queue again only when
				// it reaches 0.
				int delay=Integer.parseInt(x[1]);
				delayTicks=delay;
				return;
			}else if(x[0].equals("show")){
				sceneScreen.findSpriteById(Integer.parseInt(x[1])).visible=x[2].equals("1");
			}else if(x[0].equals("flash")){
				Transition.flashTicks=Integer.parseInt(x[1]);
				Transition.flashR=Integer.parseInt(x[2]);
				Transition.flashG=Integer.parseInt(x[3]);
				Transition.flashB=Integer.parseInt(x[4]);
			}else if(x[0].equals("film")){
				Transition.pulseRising=x[1].equals("1");
			}else if(x[0].equals("movie")){
				Transition.letterbox=x[1].equals("1");
			}else if(x[0].endsWith("levelup")){
				updatePlayerLevel(Integer.parseInt(x[1]),Integer.parseInt(x[2]),Integer.parseInt(x[3]),x[4].equals("1")?true:false);
				return;
			}else if(x[0].endsWith("paycall")){
				// Starts the payment sequence of type x[1] with one argument.
				int a=Integer.parseInt(x[1]);
				int b0=Integer.parseInt(x[2]);
				beginFight(a,new int[]{b0});
				return;
			}else if(x[0].endsWith("push")){
				// Pushes sprite x[1] one tile away from the player along the first axis that
				// differs, checking columns first. If the player is left of the sprite, the column
				// rises by 1. The move happens only if the sprite's controller reports the tile
				// walkable.
				Actor player=sceneScreen.findSpriteById(0);
				Actor target=sceneScreen.findSpriteById(Integer.parseInt(x[1]));
				int col=target.tileCol;
				int row=target.tileRow;
				if(player.tileCol<col){
					col++;
				}else if(player.tileCol>col){
					col--;
				}else if(player.tileRow<row){
					row++;
				}else if(player.tileRow>row){
					row--;
				}
				if(target.world.isWalkable(target,col,row)){
					target.moveTo(col,row,target.frameGroup);
				}
			}else if(x[0].equals("mask")){
				b=Integer.parseInt(x[1]);
				// A radius of 99 is stored as -1, and any nonzero radius turns the spotlight on.
				if((Transition.spotlightRadius=b)==99)
					Transition.spotlightRadius=-1;
				Transition.spotlight=Transition.spotlightRadius!=0;
			}else if(x[0].equals("image")){
				// With no arguments, the current portrait is evicted from the cache and cleared.
				// Otherwise the previous portrait is evicted and /face/x[1] is placed at
				// x[2],x[3]. Six fields also give a target point, and each axis that differs gets
				// a speed of imageStep signed toward the target.
				if(x.length==1){
					if(!Transition.imagePath.equals("")){
						ResourceCache.evictImage(Transition.imagePath);
						Transition.imagePath="";
					}
					continue;
				}
				if(!Transition.imagePath.equals(""))ResourceCache.evictImage(Transition.imagePath);
				Transition.imagePath=new StringBuffer().append("/face/").append(x[1]).toString();
				Transition.imageX=Integer.parseInt(x[2]);
				Transition.imageY=Integer.parseInt(x[3]);
				if(x.length==6){
					Transition.imageTargetX=Integer.parseInt(x[4]);
					Transition.imageTargetY=Integer.parseInt(x[5]);
					if(Transition.imageTargetX!=Transition.imageX){
						Transition.imageSpeedX=Transition.imageTargetX>Transition.imageX?Transition.imageStep:-Transition.imageStep;
					}
					if(Transition.imageTargetY!=Transition.imageY){
						Transition.imageSpeedY=Transition.imageTargetY>Transition.imageY?Transition.imageStep:-Transition.imageStep;
					}
				}else{
					Transition.imageTargetX=Transition.imageX;
					Transition.imageTargetY=Transition.imageY;
					Transition.imageSpeedX=0;
					Transition.imageSpeedY=0;
				}
			}else if(x[0].equals("imagemap")){
				if(x.length>1){//图片全路径
					// With an argument, only the path is stored. Without one, the cached image is
					// evicted and the path emptied.
					bgMap=new StringBuffer().append("/mappic/").append(x[1]).toString();
				}else{
					if(bgMap!=null){//清除地图图片信息
						ResourceCache.evictImage(bgMap);
						bgMap="";
						System.gc();
					}
				}
			}else if(x[0].equals("payment")){
				// A first field of 1 makes settlePayment add the charged price to verify.
				boolean gameSms=Integer.parseInt(x[1])==1?true:false;
				Integer.parseInt(x[2]);
				Integer.parseInt(x[3]);
				settlePayment(gameSms);
				return;
			}else if(x[0].equals("amission")){
				addMission(x);
			}else if(x[0].equals("smission")){
				b=Integer.parseInt(x[1]);
				int b0=Integer.parseInt(x[2]);
				// Sets the state of every mission whose id matches.
				for(i=0;i<mis.size();i++){
					Mission k;
					if((k=(Mission)mis.elementAt(i)).id==b){
						k.state=b0;
					}
				}
			}else if(x[0].equals("text")){
				setMessageLines(x);
			}else if(x[0].equals("cost")){//费用
				int a7=Integer.parseInt(x[1]);
				// cost with a single argument pays 0.
				if(x.length<=2){
					payCost(a7,0);
				}else{
					int b4=Integer.parseInt(x[2]);
					payCost(a7,b4);
				}
			}

			if(x[0].equals("asave")){
				String arr;
				// A null result from saveSlot is shown as the success text; any other string is
				// shown as it is.
				if((arr=Collision.saveSlot(Collision.getCurrentSlot(),(DataOutputStream)null))==null){
					arr="存档成功";
				}
				showMessage(-1,0,arr,null,true);
				infoShown=true;
				return;
			}else if(x[0].equals("nofight")){
				noFight=true;
			}
			//处理诗歌打印
			if(x[0].equals("poem")){
				// x[1] is ticks per character, and each following field is one line. Line lengths
				// are recorded and the lines are joined without separators, so layout and the
				// animation split them again through lineWidths.
				b=Integer.parseInt(x[1]);
				c=x.length-2;
				TextLayout poeNewTexts=poeNewText;
				poeNewTexts.lineCount=0;
				poeNewTexts.lineWidths=new int[c];
				poeNewTexts.charDelay=b;
				poeNewTexts.text=new StringBuffer();
				poeNewTexts.lineIndex=0;
				poeNewTexts.textLength=0;
				poeNewTexts.scrollX=0;
				poeNewTexts.finished=false;
				for(int j=2;j<x.length;j++){
					String str=x[j];
					poeNewTexts.lineWidths[poeNewTexts.lineCount]=str.length();
					poeNewTexts.lineCount++;
					poeNewTexts.text.append(str);
				}
				poeNewTexts.layout();
				return;
			}else if(x[0].equals("spro")){
				applyPlayerStat(Integer.parseInt(x[1]),Integer.parseInt(x[2]),Integer.parseInt(x[3]),x[4].equals("1")?true:false);
			}
			if(x[0].equals("reset")){
				// Hands control to the canvas reset and leaves this run.
				canvas.reset();
				return;
			}
			if(x[0].equals("init")){
				// Registers the animation keys and the four movement controllers by name. It then
				// loads the event, fighter and item tables one at a time, releasing each buffer
				// before the next load.
				setCavStatus(true);
				ResourceCache.putScript("1*1*1",new ActorType("1*1*1"));
				ResourceCache.putScript("1*1*2",new ActorType("1*1*2"));
				ResourceCache.putScript("4*1*1",new ActorType("4*1*1"));
				ResourceCache.putScript("4*2*2",new ActorType("4*2*2"));
				ResourceCache.putScript("4*2*3",new ActorType("4*2*3"));
				ResourceCache.putScript("1*1*3",new ActorType("1*1*3"));
				ResourceCache.putScript("2*2*3",new ActorType("2*2*3"));

				ResourceCache.putTileset("still",new TileChecker(this));
				ResourceCache.putTileset("manual",new MoveAction(this));
				ResourceCache.putTileset("auto",new WanderAction(this));
				ResourceCache.putTileset("serial",new ScriptCommandRunner(this));

				Collision.loadResource("/event.bin");
				ResourceCache.loadToggles(Collision.data);

				Collision.releaseResource();
				System.gc();
				Collision.loadResource("/property.bin");
				ResourceCache.loadFighterData(Collision.data);
				Collision.releaseResource();
				System.gc();

				Collision.loadResource("/item.bin");
				ResourceCache.loadItems(Collision.data);
				Collision.releaseResource();
				System.gc();
				setCavStatus(false);
				//首次进入显示开始界面
				if(!GameCanvasHost.started){
					switchView(0,0);
					GameCanvasHost.started=true;
					return;
				}
				switchView(0,1);
				break;
			}else if(x[0].equals("nfopen")){
				if(x[1].equals("1")){
					nfOpen=true;
				}else{
					nfOpen=false;
					if(spriteSwapped){
						spriteSwapped=false;
						// Index 8 is the first character after the 8-character /sprite/ prefix, so
						// /sprite/3 gives 3. The splayer command is queued ahead of everything
						// else.
						String a0=playerSprite.substring(8,9);
						String[]str=new String[2];
						str[0]="splayer";
						str[1]=a0;
						pushCommands(str,true);
					}
				}
			}
			if(x[0].equals("ftrigger")){
				// Sets Settings trigger x[1], slot 0, to true when x[2] is 1.
				Settings.setTrigger((byte)Integer.parseInt(x[1]),0,x[2].equals("1")?true:false);
			}
			if(x[0].equals("prepay")){
				// Prepares a payment with the two numbers given.
				SmsPayer.prepare(Integer.parseInt(x[1]),Integer.parseInt(x[2]));
			}
			if(x[0].equals("wobble")){
				wobble=x[1].equals("1")?true:false;
			}
			// Weather flags: 1 turns them on, any other value off; loadScene resets both.
			if(x[0].equals("cloud")){
				clouds=x[1].equals("1")?true:false;
			}
			if(x[0].equals("light")){
				light=x[1].equals("1")?true:false;
			}
		}
	}

	/**
	 * Stores the menu lines t[1..] and grows menuOffset to the widest line in pixels, summing
	 * Painter.charWidth for each character. Here menuOffset is never lowered, except by a command
	 * with no lines, which clears both fields.
	 */
	private static void setMessageLines(String[] t){
		if(t.length>1){
			Transition.menuItems=t;
			for(int i=1;i<t.length;i++){
				String s=t[i];
				int len=0;
				for(int j=0;j<s.length();j++){
					len+=Painter.charWidth(s.charAt(j),false);
				}
				if(len>Transition.menuOffset){
					Transition.menuOffset=len;
				}
			}
		}else{
			Transition.menuItems=null;
			Transition.menuOffset=0;
		}
	}

	/**
	 * Keeps missions in descending id order: adding 7 to ids [9,5,2] inserts it at index 1. An
	 * existing id receives the new state and text instead of a duplicate entry. If no smaller id
	 * is found, i reaches the size and the mission is appended.
	 */
	private void addMission(String[] t){
		Mission k=new Mission(Integer.parseInt(t[1]),t[2]);
		int i=0;
		while(i<mis.size()){
			Mission old=(Mission)mis.elementAt(i);
			if(k.id==old.id){
				old.state=k.state;
				old.text=k.text;
				break;
			}else if(k.id>old.id){
				mis.insertElementAt(k,i);
				break;
			}
			i++;
		}
		if(i==mis.size()){
			mis.addElement(k);
		}
	}

	/**
	 * Marks are flat groups of four Integers: id, sprite, color and align. Five fields add a group
	 * even when the id already exists. Any other length removes the first group with that id by
	 * deleting four entries at the same index.
	 */
	private void updateMarks(String[] x){
		int markId=Integer.parseInt(x[1]);
		if(x.length==5){
			int markSprite=Integer.parseInt(x[2]);
			int markColor=Integer.parseInt(x[3]);
			int markAlign=Integer.parseInt(x[4]);
			marks.addElement(new Integer(markId));
			marks.addElement(new Integer(markSprite));
			marks.addElement(new Integer(markColor));
			marks.addElement(new Integer(markAlign));
		}else{
			int i=0;
			while(i<marks.size()){
				Integer in;
				if((in=(Integer)marks.elementAt(i)).intValue()==markId){
					for(int j=0;j<4;j++){
						marks.removeElementAt(i);
					}
					break;
				}
				i+=4;
			}
		}
	}

	/**
	 * A result of 1 counts as success; only indexes below 9 show a notice.
	 */
	private void payCost(int index,int cost){
		byte b=Settings.unlock((byte)index,cost);
		if(b==1){
			if(index<9){
				showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_COST_DONE),null,true);
				infoShown=true;
			}
		}else{
			if(index<9){
				showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_COST_FAILED),null,true);
				infoShown=true;
			}
		}
	}

	/**
	* 调整队员属性
	* @param fighterId 队员编号,0表示所有队员
	* @param lStat true:在原值上增加,false:直接设置
	*/
	private void applyPlayerStat(int fighterId,int idx,int value,boolean lStat){
		// Writes slot 0 of stat idx. A negative result becomes 1 for stats 3 and 5 on a fighter
		// who is not knocked out, and 0 otherwise. For other stats slot 3 is recomputed as
		// (slot0+slot1)*slot2/100, so 50, 10 and 120 give 72. A nonzero fighterId stops after the
		// first match.
		Fighter pl;
		int old,newValue;
		int[]st;
		for(int i=0;i<party.size();i++){
			pl=(Fighter)party.elementAt(i);
			if(fighterId!=0&&pl.fighterId!=fighterId) continue;
			old=pl.getStat(idx,0);
			newValue=lStat?old+value:value;
			if(newValue<0){
				if((idx==3||idx==5)&&pl.knockedOut==false) newValue=1;
				else newValue=0;
			}
			pl.setStat(idx,0,newValue,true);
			if(idx!=3&&idx!=5){
				st=pl.stats[idx];
				st[3]=(st[0]+st[1])*st[2]/100;
			}
			if(fighterId!=0) break;
		}
	}

	/**
	 * When a limit is enabled and paidLimit has reached it, no payment is made: a notice is shown
	 * and the payer is marked paid. Otherwise SmsPayer.pay runs. On success with keep, the price
	 * is added to verify and stored.
	 */
	private void settlePayment(boolean keep){
		boolean over=false;
		if(FighterTable.limitEnabled&&paidLimit>=FighterTable.payLimit){
			over=true;
		}
		if(over){
			//已达缴费上限
			showMessage(-1,0,"已达缴费上限",null,true);
			infoShown=true;
			SmsPayer.setPaid(true);
		}else{
			SmsPayer.pay();
		}
		if(SmsPayer.isPaid()){//付款成功
			if(keep){
				verify+=SmsPayer.getPrice();
				Collision.writeRecord(verify,"verify",true);
			}
		}
	}

	/**
	 * Does nothing if the fighter is not in the party or already knows the skill. A new skill
	 * fills the first 0 entry of skillIds, and with no free entry it is not learned. Type 26 items
	 * also apply their effects as stat and value pairs, recomputing slot 3 as applyPlayerStat
	 * does. Forgetting sets the entry back to 0.
	 */
	public final void setSkillLearned(int who,boolean can,int id){
		int i;
		Fighter pl;
		if((i=findFighter(party,who))==-1) return;
		pl=(Fighter)party.elementAt(i);
		if(can){
			if((i=indexOf(pl.skillIds,id))>=0) return;
			if((i=indexOf(pl.skillIds,0))>=0){
				pl.skillIds[i]=(short)id;
				Item book=ResourceCache.getItem(id);
				if(book.type==26){
					for(i=0;book.effects!=null&&i<book.effects.length;i+=2){
						int st=book.effects[i];
						pl.setStat(st,0,book.effects[i+1],false);
						int[]stat=pl.stats[st];
						stat[3]=(stat[0]+stat[1])*stat[2]/100;
					}
				}
			}
		}else if((i=indexOf(pl.skillIds,id))>=0){
			pl.skillIds[i]=0;
		}
	}

	/**
	 * Returns the first index holding v, or -1.
	 */
	private static int indexOf(short[]a,int v){
		for(int i=0;i<a.length;i++){
			if(a[i]==v) return i;
		}
		return -1;
	}

	/**
	 * Fields: canEscape, mustWin, backdrop, enemy count n, n enemy ids, then an optional script
	 * split on '&' and '@'. The first part of the script feeds the battle message queue and the
	 * second the notify queue. Party members are added before the enemies.
	 */
	private void startFight(String[] x){
		canEscape=Integer.parseInt(x[1]);
		mustWin=Integer.parseInt(x[2]);
		Fighter pl;
		battleScreen.backdropPath="/mappic/"+x[3];
		//设置玩家人物
		for(int i=0;i<party.size();i++){
			pl=(Fighter)party.elementAt(i);
			battleScreen.addUnit(pl);
		}
		//遇敌数量
		int count=Integer.parseInt(x[4]);
		for(int i=0;i<count;i++){
			battleScreen.addUnit(new Fighter(Integer.parseInt(x[i+5]),true));
		}
		//遇敌脚本
		if(x.length>count+5){
			int i;
			Object s7[]=Collision.split(x[(count+5)],'&','@');
			String tmp[]=(String[])s7[0];
			for(i=0;i<tmp.length;i++){
				battleScreen.messageQueue.enqueue(tmp[i]);
			}
			if(s7.length>1){
				tmp=(String[])s7[1];
				for(i=0;i<tmp.length;i++){
					battleScreen.notifyQueue.enqueue(tmp[i]);
				}
			}
		}
		// delayTicks holds the queue for fontHeight ticks after the view switch.
		delayTicks=GameConfig.fontHeight;
		switchView(3,0);
	}

	private void startShop(String[] x){
		// Mode 0 buys, with price factor x[2] and item ids from x[3] on; any other mode sells at
		// factor 1.
		if(Integer.parseInt(x[1])==0){//购买
			merchantScreen.buyMode=true;
			merchantScreen.priceFactor=Integer.parseInt(x[2]);
			int groups[]=new int[x.length-3];
			for(int i=3;i<x.length;i++){
				groups[i-3]=Integer.parseInt(x[i]);
			}
			merchantScreen.itemIds=groups;
		}else{
			merchantScreen.buyMode=false;
			merchantScreen.priceFactor=1;
		}
		switchView(2,0);
	}

	/**
	 * For every member, a sets stat 3 and b sets stat 5. A value of -1 restores them from slot 3
	 * of stats 2 and 4. A value of 0 or more for a also clears knockedOut. Other negative values
	 * change nothing.
	 */
	private void setPlayerState(int a,int b){
		for(int i=0;i<party.size();i++){
			Fighter pl=(Fighter)party.elementAt(i);
			if(a>=0){
				pl.setStat(3,0,a,true);
				if(a>=0){
					pl.knockedOut=false;
				}else {
					pl.knockedOut=true;
				}
			}
			if(a==-1){
				pl.setStat(3,0,pl.getStat(2,3),true);
				pl.knockedOut=false;
			}
			if(b>=0){
				pl.setStat(5,0,b,true);
			}
			if(b==-1){
				pl.setStat(5,0,pl.getStat(4,3),true);
			}
		}
	}

	public final void loadScene(int sceneId,int unionNo,int unionScreen,int alignMode){
		// Tears down the old scene before loading. Weather is turned off, the portraits of all
		// marks are evicted, and the queue, sprites, frames and layers are dropped, then garbage
		// is collected. The .sce resource is then parsed into the map and its start script is
		// queued. Finally the wipe starts at 64, random fights are allowed again and marks are
		// cleared.
		setCavStatus(true);

		int i;
		//设置天气
		clouds=false;
		light=false;
		arrayString[0]=null;

		//释放头像图片
		for(i=0;i<marks.size();i+=4){
			// Entry i+1 of each four-entry group is the portrait id.
			int faceId=(Integer)marks.elementAt(i+1);
			ResourceCache.evictImage(new StringBuffer().append("/face/").append(faceId).toString());
		}
		marks.removeAllElements();
		//清理旧场景数据
		bStack.clear();
		sceneScreen.sprites.removeAllElements();
		sceneScreen.animFrames.removeAllElements();
		sceneScreen.objectGroups=null;

		sceneScreen.actorData=null;
		sceneScreen.tileLayer=null;
		sceneScreen.overlayLayer=null;
		sceneScreen.collisionLayer=null;
		System.gc();
		//打开scene脚本
		Collision.loadResource(new StringBuffer().append("/scene/").append(sceneId).append(".sce").toString());
		//初始化地图
		sceneScreen.loadMap(Collision.data,sceneId,unionNo,unionScreen,alignMode);
		spritesPaused=false;

		if(sceneScreen.actorData!=null)	pushCommands(sceneScreen.actorData,true);//场景初始脚本入队
		Collision.releaseResource();
		System.gc();
		KeyInput.clearKeys();
		Transition.wipeProgress=64;
		noFight=false;
		nfOpen=true;
		marks.removeAllElements();
		setCavStatus(false);
	}

	/**
	切换界面
	0	开始界面
	1	背包界面
	2	商店
	3	战斗
	4	探索界面
	@param	off	界面编号
	@param	sh	界面计时初值
	*/
	public final void switchView(int off,int sh){
		// Deactivates the current screen with the same timer value, then sets the new screen's
		// timer, activates it and drops pending key presses.
		setCavStatus(screens[off].visible);
		arrayString[0]=null;
		if(view!=-1)screens[view].setActive(false,sh);
		screens[off].stateTimer=sh;
		screens[off].setActive(true,sh);
		view=off;
		KeyInput.clearKeys();
		setCavStatus(false);
	}

	/**
	* 显示一页对白
	* @param	who	说话人编号（-1无说话人，-2时idx为系统语句编号）
	* @param	patY	头像编号
	* @param	idx	信息内容
	* @param	keep	选项内容
	* @param	onCloseSignal	是否为提示信息
	*/
	public final void showMessage(int who,int patY,String idx,String keep,boolean onCloseSignal){
		String l=null;
		// A who of 0 or more takes the sprite's name as the speaker; -2 replaces idx with system
		// text number idx.
		if(who>=0){
			l=sceneScreen.findSpriteById(who).name;
		}
		if(who==-2){
			idx=FighterTable.systemTexts[Integer.parseInt(idx)];//调用系统语句
		}
		int j;
		// When canvas.getProperty returns null, the first [$] (3 characters) is replaced by the
		// price. Otherwise a 6-character phrase around [$] is replaced by the order info.
		if(canvas.getProperty("qqid")==null){
			if((j=idx.indexOf("[$]"))!=-1){
				String txt=idx.substring(0,j);
				txt+=SmsPayer.getPrice();
				txt+=idx.substring(j+3);
				idx=txt;
			}
		}else{
			if((j=idx.indexOf("仅需[$]元"))!=-1){
				String txt=idx.substring(0,j);
				txt+=SmsPayer.orderInfo;
				txt+=idx.substring(j+6);
				idx=txt;
			}
		}
		textBox.show(l,patY,idx,keep,onCloseSignal);
		// Keeps update from running the queue again in this tick; update recomputes it from
		// pending on the next tick.
		blocked=true;
	}

	public final void startSpriteAction(int facode,int action){
		// Only the first call after each queue run takes effect, because update clears actedOnce
		// before runScript. The action is set only on a sprite with a non-empty actionScript.
		if(!actedOnce){
			actedOnce=true;
			Actor sprite;
			if((sprite=sceneScreen.findSpriteById(facode)).actionScript!=null&&sprite.actionScript.length>0){
				sprite.setAction((byte)action);
			}
		}
	}

	public final void tickScene(){
		// Restarts the scene's random encounter countdown.
		sceneScreen.resetEncounterTimer();
	}

	//场景中触发话本逻辑
	/**
	* 尝试寻找v,x坐标处的脚本，并执行
	*/
	public final boolean tryTrigger(int v,int x){
		// Finds the first object group with a point equal to (v,x), queues its script behind
		// anything waiting, and runs the queue at once. Returns true if any command other than if
		// or end ran. With no match it can still return true from commands that were already
		// queued.
		GameMap gm;
		ObjectGroup group;
		Object[]rel=null;
		if((gm=sceneScreen).objectGroups!=null){
			for(int i=0;i<gm.objectGroups.length;i++){
				group=(ObjectGroup)gm.objectGroups[i];
				Object[]found=null;
				for(int j=0;j<group.points.length;j++){
					short[]o;
					if((o=(short[])group.points[j])[0]==v&&o[1]==x){
						found=group.script;
						break;
					}
				}
				if(found!=null){
					rel=found;
					break;
				}
			}
		}
		pushCommands(rel,false);
		rel=null;
		triggered=false;
		runScript();
		if(triggered){
			return true;
		}
		return false;
	}

	/**
	* 根据地图来随机生成战斗
	*/
	public final void maybeStartEncounter(){
		GameMap gm;
		// Counts encounterTimer down on each call and fires only once it has gone below zero,
		// unless fights are off or the map has no encounter table.
		if(noFight||spriteSwapped||(gm=sceneScreen).encounterTable==null||gm.encounterTimer-->=0) return;
		gm.resetEncounterTimer();
		int random=Collision.random(100);
		int enemyCount=1;
		// A roll below 29 gives one enemy, 29 to 68 gives two, and 69 or more gives three.
		if(random>=29) enemyCount=2;
		if(random>=69) enemyCount=3;
		String cmdSplit[]=new String[enemyCount+5];
		cmdSplit[0]="fight";
		cmdSplit[1]="1";
		cmdSplit[2]="1";
		short y;
		// The backdrop is the player's saved tile, or the table's first entry when that tile is 0.
		if((y=gm.findSpriteById(0).savedTile)==0) cmdSplit[3]=String.valueOf(gm.encounterTable[0]);
		else cmdSplit[3]=String.valueOf(y);
		cmdSplit[4]=String.valueOf(enemyCount);
		// Weights for this enemy count are summed until the sum reaches the roll. With weights
		// {30,40,30} and a roll of 55, index 1 is picked and the enemy id comes from
		// encounterTable[5], since ids sit at (i<<2)+1.
		byte[]enemySet=gm.encounterWeights[(enemyCount-1)];
		for(int n=0;n<enemyCount;n++){
			random=Collision.random(100);
			int mid=0;
			for(int i=0;i<enemySet.length;i++){
				mid+=enemySet[i];
				if(random<=mid){
					cmdSplit[n+5]=String.valueOf(gm.encounterTable[(i<<2)+1]);
					break;
				}
			}
		}
		KeyInput.clearKeys();
		// The fight is queued, not started; update runs it once the queue is free.
		gm.game.pushCommands(cmdSplit,false);
	}

	public final void update(){
		// Order each tick: recompute blocked, count the delay down, advance the payment dialog,
		// run the queue if it is free, match the sprite pause to lockCount, update the active
		// screens and the text box, then animate the poem.
		blocked=pending>0;
		if(delayTicks>0){delayTicks--;}
		if(payStep>0){
			// Payment steps advance only after the previous message is closed, one step per tick.
			if(textBox.isClosed()){
				switch(payStep){
					// Step 1 shows the intro text for the type. Types 0 and 1 go on to a confirm
					// at step 2; types 3, 4 and 8 jump to step 4.
					case 1:
						switch (battleType){
							case 0:
								showMessage(-1,0,new StringBuffer().append(ResourceCache.getString(ResourceCache.STR_PAY_PREFIX)).append(Settings.getCost(0,battlePram[0])).append(ResourceCache.getString(ResourceCache.STR_PAY_SUFFIX)).toString(),null,false);
								payStep=2;
								break;
							case 1:
								showMessage(-1,0,FighterTable.payTexts[6],null,false);
								payStep=2;
								break;
							case 3:
								showMessage(-1,0,FighterTable.payTexts[0],null,false);
								payStep=4;
								break;
							case 4:
								showMessage(-1,0,FighterTable.payTexts[2],null,false);
								payStep=4;
								break;
							case 8:
								showMessage(-1,0,FighterTable.payTexts[11],null,false);
								payStep=4;
								break;
							default:
								payStep=9;
								break;
						}
						break;
					case 2:
						switch (battleType){
							case 0:
								showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ASK_UNLOCK),ResourceCache.getString(ResourceCache.STR_CONFIRM_OPTIONS),false);
								payStep=3;
								break;
							case 1:
								showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ASK_PAY),ResourceCache.getString(ResourceCache.STR_CONFIRM_OPTIONS),false);
								payStep=3;
								break;
							default:
								payStep=9;
								break;
						}
						break;
					// Step 3 reads the confirm answer: choice 0 shows the detail text, and any
					// other choice ends the flow.
					case 3:
						if(choice==0){
							switch (battleType){
								case 0:
									// With perItemText set, text 8 plus the slot number is used.
									if(FighterTable.perItemText){
										showMessage(-1,0,FighterTable.payTexts[8+battlePram[0]],null,false);
									}else{
										showMessage(-1,0,FighterTable.payTexts[1],null,false);
									}
									payStep=4;
									break;
								case 1:
									showMessage(-1,0,FighterTable.payTexts[4],null,false);
									payStep=4;
									break;
								default:
									payStep=9;
									break;
							}
						}else{
							payStep=9;
						}
						break;
					case 4:
						// Step 4 prepares the payment with a purpose code for the type, then asks
						// for confirmation.
						int purpose=0;
						switch (battleType){
							case 0:
								purpose=11;
								break;
							case 1:
								purpose=17;
								break;
							case 3:
								purpose=2;
								break;
							case 4:
								purpose=3;
								break;
							case 8:
								purpose=17;
								break;
						}
						SmsPayer.prepare(1,purpose);//预备短信数据
						switch (battleType){
							case 0:
								showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ASK_UNLOCK),ResourceCache.getString(ResourceCache.STR_CONFIRM_OPTIONS),false);
								payStep=5;
								break;
							case 1:
								showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ASK_PAY),ResourceCache.getString(ResourceCache.STR_CONFIRM_OPTIONS),false);
								payStep=5;
								break;
							case 3:
								showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ASK_CONTINUE),ResourceCache.getString(ResourceCache.STR_CONFIRM_OPTIONS),false);
								payStep=5;
								break;
							case 4:
								showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ASK_PAY),ResourceCache.getString(ResourceCache.STR_CONFIRM_OPTIONS),false);
								payStep=5;
								break;
							case 8:
								showMessage(-1,0,ResourceCache.getString(ResourceCache.STR_ASK_PAY),ResourceCache.getString(ResourceCache.STR_CONFIRM_OPTIONS),false);
								payStep=5;
								break;
						}
						break;
					case 5:
						// Step 5 pays on accept; step 6 checks whether the payment went through.
						if(choice==0){
							settlePayment(false);
							payStep=6;
						}else{
							payStep=9;
						}
						break;
					case 6:
						if(SmsPayer.isPaid()){
							payStep=7;
						}else{
							payStep=9;
						}
						break;
					case 7:
						// Step 7 grants what was paid for and reports it. Unlock results 2 and 3
						// show an error text after the report.
						byte rel=(byte)1;
						switch (battleType){
							case 0:
								showMessage(-1,0,new StringBuffer().append(ResourceCache.getString(ResourceCache.STR_PAID_PREFIX)).append(Settings.getCost(0,battlePram[0])).append(ResourceCache.getString(ResourceCache.STR_PAID_SUFFIX)).toString(),null,false);
								rel=Settings.unlock((byte)0,battlePram[0]);
								// Further arguments raise fighter battlePram[2] by battlePram[1]
								// levels in add mode; battlePram[3] equal to 1 announces it.
								if(battlePram.length>1){
									updatePlayerLevel(0,battlePram[1],battlePram[2],battlePram[3]==1);
								}
								break;
							case 1:
								rel=Settings.unlock((byte)1,battlePram[0]);
								showMessage(-1,0,FighterTable.payTexts[5],null,false);
								if(battlePram.length>1){
									// For type 1 the second argument is money to add; spendMoney
									// passes the amount above the cap here.
									money+=battlePram[1];
								}
								break;
							case 3:
								fightStrt=true;
								break;
							case 4:
								showMessage(-1,0,FighterTable.payTexts[7],null,false);
								rel=Settings.unlock((byte)4,battlePram[0]);
								break;
							case 8:
								showMessage(-1,0,FighterTable.payTexts[12],null,false);
								rel=Settings.unlock((byte)8,battlePram[0]);
								break;
						}
						if(rel==2){
							showMessage(-1,0,"开启功能失败!",null,false);
						}else if(rel==3){
							showMessage(-1,0,"保存失败,请手动存档.",null,false);
						}
						payStep=9;
						break;
					default:
						// Step 9 or any unknown step releases the pending and lock counts raised
						// by beginFight and returns to idle.
						pending--;
						lockCount--;
						payStep=0;
						break;
				}
			}
		}
		if(!blocked&&delayTicks==0&&bStack.size>0){
			// Reset so that one startSpriteAction call is allowed per queue run.
			actedOnce=false;
			runScript();
		}
		// Scene sprites are disabled or enabled only when lockCount moves to or from zero.
		if(lockCount>0&&!spritesPaused){
			sceneScreen.setSpritesEnabled(false);
			spritesPaused=true;
		}
		if(lockCount==0&&spritesPaused){
			sceneScreen.setSpritesEnabled(true);
			spritesPaused=false;
		}
		for(int i=0;i<screens.length;i++){
			GameState gs;
			if(screens[i]!=null&&(gs=screens[i]).active){
				screens[i].update();
			}
		}
		textBox.update();

		// 诗歌逐字显示
		TextLayout poeNewText=this.poeNewText;
		// Each step after charDelay ticks moves one character down the column. At the end of a
		// line the column moves left by one character width and y returns to the top, so text runs
		// top to bottom and right to left.
		if(poeNewText.laidOut){
			poeNewText.tickCount++;
			// After the last character the poem stays for fontHeight*30 ticks when instant, or
			// fontHeight*2 otherwise (360 or 24 with a height of 12). It is then cleared, and
			// pending, lockCount and typing are released.
			if(poeNewText.finished){
				//显示完毕后停留一段时间再结束
				if((poeNewText.charDelay==0&&poeNewText.tickCount>GameConfig.fontHeight*30)||(poeNewText.charDelay!=0&&poeNewText.tickCount>GameConfig.fontHeight<<1)){
					//结束诗歌页面
					poeNewText.laidOut=false;
					poeNewText.text=null;
					poeNewText.lineWidths=null;
					poeNewText.owner.pending--;
					poeNewText.owner.lockCount--;
					poeNewText.owner.typing=false;
				}
				return;
			}
			if(poeNewText.tickCount>=poeNewText.charDelay){
				// scrollX counts characters in the current line; reaching lineWidths-1 starts the
				// next line.
				if(poeNewText.scrollX>=poeNewText.lineWidths[poeNewText.lineIndex]-1){
					poeNewText.scrollX=0;
					poeNewText.drawX-=TextLayout.charWidth;
					poeNewText.drawY=poeNewText.originY;
					poeNewText.lineIndex++;
				}else{
					poeNewText.scrollX++;
					poeNewText.drawY+=TextLayout.lineHeight;
				}
				poeNewText.textLength++;
				if(poeNewText.textLength>=poeNewText.text.length()){
					poeNewText.finished=true;
					return;
				}
				poeNewText.tickCount=0;
				// ready tells the painter to draw the character at textLength.
				poeNewText.ready=true;
			}
		}
	}

	public final void paint(Graphics g){
		// While typing, screens and effects are not redrawn, so poem characters drawn on earlier
		// frames stay visible; forceRepaint allows one full redraw.
		if(!typing||forceRepaint){
			if(forceRepaint){
				forceRepaint=false;
			}
			for(int i=0;i<screens.length;i++){
				GameState gs;
				if(screens[i]!=null&&(gs=screens[i]).active){
					screens[i].paint(g);
				}
			}
			Transition.paintEffects(g);
		}

		// The text box, poem and overlay are drawn last, on top of everything else.
		textBox.paint(g);
		// 诗歌动画画面
		paintPoeNewText(g);
		Transition.paintOverlay(g);

	}

	private void paintPoeNewText(Graphics g){
		TextLayout poeNewText=this.poeNewText;
		// In step mode one character, the one at textLength, is drawn at the current position when
		// that position is on screen; otherwise ready stays set. In instant mode every character
		// is drawn in one pass, using the same column layout as update.
		if(poeNewText.laidOut){
			if(poeNewText.ready&&!poeNewText.finished){
				//显示1个字
				char single=poeNewText.text.charAt(poeNewText.textLength);
				if(poeNewText.drawY+GameConfig.charHeight<GameConfig.screenHeight&&poeNewText.drawX+GameConfig.charWidth>0){
					g.setColor(Painter.textColor);
					Painter.drawChar(g,single,poeNewText.drawX,poeNewText.drawY,true);
					poeNewText.ready=false;
				}
			}else if(poeNewText.ready&&poeNewText.charDelay==0){
				int lC=0;
				int x=poeNewText.originX;
				int lY=poeNewText.originY;
				int lT=0;
				//一次显示全部文字
				for(int i=0;i<poeNewText.textLength;i++){
					if(lY+GameConfig.charHeight<GameConfig.screenHeight&&x+GameConfig.charWidth>0){
						char single=poeNewText.text.charAt(i);
						g.setColor(Painter.textColor);
						Painter.drawChar(g,single,x,lY,true);
						if(++lT>=poeNewText.lineWidths[lC]){
							lC++;
							x-=TextLayout.charWidth;
							lY=poeNewText.originY;
							lT=0;
						}else{
							lY+=TextLayout.lineHeight;
						}
					}
				}
				poeNewText.ready=false;
			}
		}
	}

	public final void updatePlayerLevel(int mode,int levels,int who,boolean info){
		Fighter tempPlayer=null;
		for(int i=0;i<party.size();i++){
			Fighter temp=(Fighter)party.elementAt(i);
			if(temp.fighterId==who){
				tempPlayer=temp;
				break;	//找到
			}
		}
		// An unknown fighter id does nothing.
		if(tempPlayer==null) return;

		int oldLevel=tempPlayer.getStat(0,0);//玩家等级
		int maxLevel=0;
		int newLevel=0;//升级后等级
		int diffLevel=0;
		int temp[];
		// The maximum level comes from the fighter's table row: its first entry plus one level for
		// every 8 entries after it, minus 1. A row starting with 1 and 81 entries long gives 10.
		maxLevel=(temp=FighterTable.levelTable[tempPlayer.fighterId-1])[0]+(temp.length-1)/8-1;
		//根据模式升级
		switch(mode){
		case 0:
			if((newLevel=oldLevel+levels)>=maxLevel){
				newLevel=maxLevel;
			}
			diffLevel=newLevel-oldLevel;
			break;
		case 1:
			if((newLevel=(levels>=maxLevel?maxLevel:levels))-oldLevel<=0){
				return;
			}
			diffLevel=newLevel-oldLevel;
		}
		if(newLevel<=maxLevel){
			Vector s=new Vector();
			// learnSkills fills s with skill ids for the new level, and each one is then learned
			// through setSkillLearned.
			tempPlayer.learnSkills(newLevel,s);
			for(int j=0;j<s.size();j++){
				setSkillLearned(tempPlayer.fighterId,true,((Integer)s.elementAt(j)).intValue());
			}
			if(info&&diffLevel>0){
				StringBuffer buffer=new StringBuffer();
				buffer.append(tempPlayer.name).append("(等级提升").append(diffLevel).append("级)|");
				for(int j=0;j<s.size() ;j++){
					Item skill=(Item)ResourceCache.getItem(((Integer)s.elementAt(j)).intValue());
					buffer.append("领悟").append(skill.name).append(")|");
				}
				String buff=buffer.toString();
				String str[]=new String[4];
				str[0]="say";
				str[1]="-1";
				str[2]="0";
				str[3]=buff;
				// Queued ahead of the current queue. The max-level notice below is also pushed
				// with hasNew, so it shows before this one.
				pushCommands(str,true);
			}
		}
		if(newLevel>=maxLevel&&info){
			String str[]=new String[4];
			str[0]="say";
			str[1]="-1";
			str[2]="0";
			str[3]="已经升级到满级";
			pushCommands(str,true);
		}
	}

	public final int spendMoney(int amount,boolean hasBuy,boolean onlyHas){
		// Adds amount to money. For a purchase of a positive amount, when Settings slot 1 is
		// enabled and findSlot returns a level, money is capped at that level's cost. With
		// onlyHas, the excess is offered through a type 1 payment flow. Returns the level or -1.
		int lv,totalMoney=money+amount;
		lv=-1;
		if(hasBuy&&amount>0&&Settings.isEnabled((byte)1)&&(lv=Settings.findSlot(1,-1,totalMoney,2))!=-1){
			int limited=Settings.getCost(1,lv);
			if(onlyHas) beginFight(1,new int[]{lv,totalMoney-limited});
			totalMoney=limited;
		}
		money=totalMoney;
		return lv;
	}

	public final boolean isDialogClosed(){
		return textBox.isClosed();
	}

	/**刷新诗歌画面*/
	public final void startPoem(){
		// Resets the drawing state and forces a redraw; with charDelay 0 the whole text counts as
		// shown and finished.
		if(typing){
			sceneScreen.needsRedraw=true;
			TextLayout poeNewText=this.poeNewText;
			poeNewText.lineIndex=0;
			poeNewText.scrollX=0;
			poeNewText.tickCount=0;
			poeNewText.laidOut=true;
			poeNewText.drawX=poeNewText.originX;
			poeNewText.drawY=poeNewText.originY;
			poeNewText.ready=true;
			if(poeNewText.charDelay==0){
				poeNewText.textLength=poeNewText.text.length();
				poeNewText.finished=true;
			}else{
				poeNewText.textLength=0;
			}
			forceRepaint=true;
		}
	}

	public final void clearCommands(){
		bStack.clear();
	}

	public final boolean isIdle(){
		// Idle means no payment step is running.
		if(payStep<=0) return true;
		return false;
	}

	public final void beginFight(int type,int[]args){
		// Starts the payment dialog at step 1; pending and lockCount stay raised until update
		// reaches the closing step.
		payStep=1;
		battleType=type;
		battlePram=args;
		fightStrt=false;
		pending++;
		lockCount++;
	}

	/**
	* 读取缴费记录
	* 主记录不存在时从备份记录中读取,并重新保存
	*/
	private void loadPaidLimit(){
		// Reads limit, and if that returns 9999, tries the backups limit0 and limit1 in order. A
		// value found only in a backup is written back to all records. If no record exists, the
		// limit becomes 0.
		int i,max;
		boolean isOld=false;
		if(isOld=(paidLimit=Collision.readRecord("limit"))==9999){
			for(i=0;i<cnt;i++){
				max=Collision.readRecord("limit"+i);
				if(max!=9999){
					paidLimit=max;
					break;
				}
			}
		}
		if(paidLimit==9999){
			paidLimit=0;
			return;
		}
		if(isOld) savePaidLimit();
	}

	/**
	* 保存缴费记录及其备份
	*/
	private static void savePaidLimit(){
		// Writes the main record, then each backup; the loop stops after the second successful
		// backup write.
		Collision.writeRecord(paidLimit,"limit",true);
		boolean finish;
		int savedNum=0;
		for(int i=0;i<cnt;i++){
			finish=Collision.writeRecord(paidLimit,"limit"+i,true);
			if(finish){
				if(savedNum==0){
					savedNum=1;
				}else{
					break;
				}
			}
		}
	}

}
