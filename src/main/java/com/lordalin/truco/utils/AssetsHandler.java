package com.lordalin.truco.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.lordalin.truco.enums.RegionEnum;
import com.lordalin.truco.enums.Speech;

import java.util.HashMap;
import java.util.Map;

/**
 * Maneja toda la carga de assets de forma segura
 */
public class AssetsHandler {
	/**
	 * Lazily created by getInstance and reset to null by clear(), so the next getInstance call
	 * builds a fresh handler with a new AssetManager.
	 */
	public static AssetsHandler instance;

	/**
	 * Queued loads only complete when the caller drives this manager's update() or
	 * finishLoading(); isLoaded stays false until then.
	 */
	public AssetManager assetManager = new AssetManager();
	private static BitmapFontLoader.BitmapFontParameter mFontParam;

	/**
	 * Never populated in this class; fonts are read straight from the AssetManager by
	 * findBitmapFont.
	 */
	public Map<String, BitmapFont> fontsCache; 

	/**
	 * Holds Pixmap and PixmapTextureAtlas objects outside the AssetManager, so they are freed by
	 * disposeImages, not by dispose().
	 */
	public Map<String, Object> imagesCache;

	/**
	 * Not synchronized, so it must be called from a single thread (the render thread) to avoid
	 * creating two handlers.
	 */
	public static AssetsHandler getInstance(){

		if(instance == null){
			instance = new AssetsHandler();
		}

		return instance;
	}




	/**
	 * Carga los assets genericos requeridos por cualquier estado
	 */
	public void loadGenericAssets(){

		// Replaces any existing cache without disposing its contents, so call disposeImages first
		// when reloading.
		imagesCache = new HashMap<String, Object>();

		//imagenes/fuentes genericas de cualquier estado requeridas
		assetManager.load("gfx/"+Tools.getDefFolder()+"modals.txt", TextureAtlas.class); 			//popups y mas
		assetManager.load("gfx/"+Tools.getDefFolder()+"menu.txt", TextureAtlas.class);    			//botones menu principal
		assetManager.load("gfx/"+Tools.getDefFolder()+"commons.txt", TextureAtlas.class);    			//banderas, etc
		assetManager.load("gfx/"+Tools.getDefFolder()+"backgrounds.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"loading.txt", TextureAtlas.class); 			//indicador de carga, etc
		assetManager.load("gfx/"+Tools.getDefFolder()+"profile.txt", TextureAtlas.class); 			//profile de usuario
		assetManager.load("gfx/"+Tools.getDefFolder()+"levels.txt", TextureAtlas.class); 			//objetos que se usan en todas las pantallas de cada nivel (perkamino, barra escribir, etc)
		assetManager.load("gfx/"+Tools.getDefFolder()+"counter.txt", TextureAtlas.class); 			//counter de juego
		assetManager.load("gfx/"+Tools.getDefFolder()+"lobby.txt", TextureAtlas.class); 			//lobby de juego
		assetManager.load("gfx/"+Tools.getDefFolder()+"ranking.txt", TextureAtlas.class); 			//ranking 
		assetManager.load("gfx/"+Tools.getDefFolder()+"player_detail.txt", TextureAtlas.class); 	//detalle de un usuario en particular, dibujado como modal dentro de ranking
		assetManager.load("gfx/"+Tools.getDefFolder()+"friends.txt", TextureAtlas.class); 			//amigos
		assetManager.load("gfx/"+Tools.getDefFolder()+"multi_tourny.txt", TextureAtlas.class); 		//estrellas de la creacion de torneo
		assetManager.load("gfx/"+Tools.getDefFolder()+"chat_global.txt", TextureAtlas.class); 		//chat global

		assetManager.load("gfx/"+Tools.getDefFolder()+"chat.txt", TextureAtlas.class); 		//chat

		assetManager.load("gfx/"+Tools.getDefFolder()+"tourny_friends.txt", TextureAtlas.class); //torneo con amigos
		assetManager.load("gfx/"+Tools.getDefFolder()+"keyboard.txt", TextureAtlas.class); //keyboard
		assetManager.load("gfx/"+Tools.getDefFolder()+"hand.txt", TextureAtlas.class); //mano del jugador
		assetManager.load("gfx/"+Tools.getDefFolder()+"help.txt", TextureAtlas.class); //ayuda general, cacho de madera donde se encuentra la ayuda, etc


		assetManager.load("gfx/"+Tools.getDefFolder()+"tournament_banners.txt", TextureAtlas.class); //torneos 

		
		
		// AssetManager.load only queues the file; a missing file fails later during update(), not
		// inside this try.
		try{
			assetManager.load("sfx/"+ "menu_click.mp3" , Sound.class);     	//sonido click en botones menu de juego, agregar tablones
			assetManager.load("sfx/"+ "generic_click.mp3" , Sound.class); 	//sonido click generico 

			assetManager.load("sfx/"+ "request_match.mp3" , Sound.class); 	//recibir solicitud
			assetManager.load("sfx/"+ "dialog.mp3" , Sound.class); 			//aparecer/desaparecer dialog
			assetManager.load("mfx/"+ "menu_theme.mp3" , Music.class);      //musica temas


			//en chat
			assetManager.load("sfx/"+ "message_sent.mp3" , Sound.class); 	//mensaje enviado
			
			//en game over
			
			assetManager.load("sfx/"+ "match_lose.mp3" , Sound.class); //perder partida
			assetManager.load("sfx/"+ "match_win.mp3" , Sound.class); //ganar partida


		}catch(Exception ex){

		}


		/**
		 * Fuentes
		 */

		//carga de fuentes por default
		mFontParam = new BitmapFontLoader.BitmapFontParameter();

		// Linear filtering on both min and mag keeps font glyphs smooth when scaled; these
		// parameters apply to every font queued by loadFonts.
		mFontParam.minFilter = Texture.TextureFilter.Linear;
		mFontParam.magFilter = Texture.TextureFilter.Linear;

		// Must run after mFontParam is built, since loadFonts passes it to every font load.
		loadFonts();
		/*****************************************************/

		for(RegionEnum re : RegionEnum.values()){
			// The atlas name is the lowercase enum name, so each RegionEnum constant needs a
			// matching avatars_<name>.txt file.
			assetManager.load("gfx/"+Tools.getDefFolder()+"avatars_"+re.toString().toLowerCase()+".txt", TextureAtlas.class); 			//avatars por region
		}
		assetManager.load("gfx/"+Tools.getDefFolder()+"avatars_signs.txt", TextureAtlas.class); 			//avatars de horoscopo
		assetManager.load("gfx/"+Tools.getDefFolder()+"avatars_famosos.txt", TextureAtlas.class); 			//avatars de famosos
		 
		
		//en modo test se cargan tambien las cartas
		if(Configuration.testMode){

			// Cards are normally queued through loadCardAssets when a game starts; test mode
			// queues them up front.
			loadCardAssets();
		}
	}

	/**
	 * Carga las fuentes por defecto
	 */
	private void loadFonts(){


		// Each path is fnt/ + default folder + name + .fnt; findBitmapFont rebuilds the same path
		// from the bare name, e.g. "yanone_bold".
		assetManager.load("fnt/"+Tools.getDefFolder()+"yanone.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"yanone_50.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"yanone_bold.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"yanone_bold_55.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"yanone_bold_37.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"menu_font_large.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"menu_font.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"button_font.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"level_font.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"helvetical.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"helvetical_italic.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"menu_font_small.fnt", BitmapFont.class, mFontParam );
		assetManager.load("fnt/"+Tools.getDefFolder()+"yanone_bold_37_shadow.fnt", BitmapFont.class, mFontParam ); 
		
	}

	/**
	 * Obtiene la instancia de una fuente 
	 * @param fontName, nombre de la fuente
	 * @return fuente
	 */
	public BitmapFont findBitmapFont(String fontName){

		// Throws if the font has not finished loading, because AssetManager.get fails for assets
		// that are not loaded.
		return (BitmapFont) assetManager.get("fnt/"+Tools.getDefFolder()+fontName+".fnt");
	}




	/**
	 * Devuelve si los assets de una region estan cargados o no
	 */

	public boolean areRegionAssetsLoaded(RegionEnum region){

		//si son patagonia o mesopotamia uso los assets de cuyo y norte respectivamente
		if(RegionEnum.PATAGONIA.equals(region))
			region = RegionEnum.CUYO;
		else if(RegionEnum.MESOPOTAMIA.equals(region))
			region = RegionEnum.NORTE;

		// Uses the same PATAGONIA to CUYO and MESOPOTAMIA to NORTE mapping as loadRegionAssets, so
		// both methods agree on the file name.
		return assetManager.isLoaded("gfx/"+Tools.getDefFolder()+region.toString().toLowerCase()+".txt");


	}

	/**
	 * Carga de assets segun la region
	 */

	public void loadRegionAssets(RegionEnum region){

		// Assigned but not read afterwards.
		long before = System.currentTimeMillis();

		//si son patagonia o mesopotamia uso los assets de cuyo y norte respectivamente
		if(RegionEnum.PATAGONIA.equals(region))
			region = RegionEnum.CUYO;
		else if(RegionEnum.MESOPOTAMIA.equals(region))
			region = RegionEnum.NORTE;


		assetManager.load("gfx/"+Tools.getDefFolder()+region.toString().toLowerCase()+".txt", TextureAtlas.class); //sprites region

		// CUYO is the only region that also needs the grass atlas, and this also covers PATAGONIA
		// after the mapping above.
		if(RegionEnum.CUYO.equals(region))
			assetManager.load("gfx/"+Tools.getDefFolder()+"cuyo_grass.txt", TextureAtlas.class); //sprites region
	}

	public boolean areCardsLoaded(){
		// Only the swords atlas is checked, used as a proxy for all four card atlases.
		return assetManager.isLoaded("gfx/"+Tools.getDefFolder()+"cards_swords.txt");
	}

	/**
	 * Assets de la gira
	 */
	public boolean areNationalTourAssetsLoaded(){
		return assetManager.isLoaded("gfx/"+Tools.getDefFolder()+"regions.txt");
	}

	public void loadNationalTourAssets(){
		assetManager.load("gfx/"+Tools.getDefFolder()+"regions.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"region_background_full.txt", TextureAtlas.class); 

	}


	/**
	 * Assets de fin de juego
	 */
	public boolean areEndOfGameAssetsLoaded(){
		return assetManager.isLoaded("gfx/"+Tools.getDefFolder()+"malvinas_end.txt");
	}

	public void loadEndOfGameTourAssets(){
		assetManager.load("gfx/"+Tools.getDefFolder()+"malvinas_end.txt", TextureAtlas.class); 
	}

	/**
	 * Carga las assets de las cartas
	 */
	public void loadCardAssets(){
		assetManager.load("gfx/"+Tools.getDefFolder()+"cards_swords.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"cards_clubs.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"cards_golds.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"cards_cups.txt", TextureAtlas.class); 

	}




	/**
	 * Libera las texturas de las cartas de espada
	 */

	public void unloadCardAssets(){


		// Throws if the swords atlas is not loaded.
		TextureAtlas ta = assetManager.get("gfx/"+Tools.getDefFolder()+"cards_swords.txt",TextureAtlas.class);

		for(Texture texture : ta.getTextures()){
			texture.dispose();
		}

		// Unloads by the same .txt path the atlas was loaded under.
		assetManager.unload("gfx/"+Tools.getDefFolder()+"cards_swords.txt"); 




	}

	/**
	 * Devuelve si los assets de jugabilidad estan cargados o no
	 * @return
	 */
	public boolean areGameplayAssetsLoaded(){
		return assetManager.isLoaded("gfx/"+Tools.getDefFolder()+"gameplay.txt");
	}

	/**
	 * Carga todos assets minimos necesarios para el juego y las barras que seran fijas
	 * para cualquier region
	 */
	public void loadGameplayGenericAssets(){


		assetManager.load("gfx/"+Tools.getDefFolder()+"gameplay.txt", TextureAtlas.class); //sprites region
		assetManager.load("gfx/"+Tools.getDefFolder()+"menu_bars.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"points.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"points_screen.txt", TextureAtlas.class); 
		assetManager.load("gfx/"+Tools.getDefFolder()+"drinks.txt", TextureAtlas.class); 

		assetManager.load("gfx/"+Tools.getDefFolder()+"gameplay_backgrounds.txt", TextureAtlas.class); 
		
		try{
			assetManager.load("sfx/"+ "card_regular.mp3" , Sound.class);  	//tirar carta
			assetManager.load("sfx/"+ "card_special.mp3" , Sound.class);  	//tirar carta


			assetManager.load("sfx/"+ "seven_swords.mp3" , Sound.class);   	//7 espada 
			assetManager.load("sfx/"+ "one_swords.mp3" , Sound.class);     	//1 espada 

			assetManager.load("sfx/"+ "seven_golds.mp3" , Sound.class);  	//7 oro
			assetManager.load("sfx/"+ "one_clubs.mp3" , Sound.class);    	//1 basto 


			assetManager.load("sfx/"+ "disconnected.mp3" , Sound.class);    	//desconexion 

			assetManager.load("sfx/"+ "message_received.mp3" , Sound.class);    	//recibir chat

			assetManager.load("sfx/"+ "beep.mp3" , Sound.class);  	//beep (chat y resto)
			assetManager.load("sfx/"+ "new_level.mp3" , Sound.class);  	//nuevo nivel (boton aceptar)
			assetManager.load("sfx/"+ "score.mp3" , Sound.class);    	//score

		}catch(Exception ex){

		}


		// Requires imagesCache to exist, so loadGenericAssets (or putImage) must have run before
		// this method.
		if(!areRegLoaded()){
			loadRegImages();			
		}

	}


	/**
	 * Devuelve si esten cargados las imagenes de avatar para una region
	 * @param region
	 * @return
	 */
	public boolean areAvatarsLoaded(RegionEnum region){
		return assetManager.isLoaded("gfx/"+Tools.getDefFolder()+"avatars_"+region.toString().toLowerCase()+".txt");
	}



	/**
	 * Carga las assest de avatar del jugador
	 */
	public void loadAvatarAssets(RegionEnum region){

		assetManager.load("gfx/"+Tools.getDefFolder()+"avatars_"+region.toString().toLowerCase()+".txt", TextureAtlas.class);
	} 


	/*********************************************************************************
	 * VOICES
	 **********************************************************************************/
	public void loadVoicesAssets(){


		try{
			// Queues every voice of every Speech as .mp3; the per-speech methods below use .wav
			// paths instead.
			for(Speech speech : Speech.values())
				for(String voiceName : speech.values) 
					assetManager.load("voices/"+voiceName+".mp3", Sound.class); 
		}catch(Exception ex){}

	}

	/**
	 * Pregunta si estan voces cargadas
	 * @return
	 */
	public boolean isSpecificVoiceAssetsLoaded(Speech speech){

		// Checks only the first voice of the speech, so an empty values array throws
		// ArrayIndexOutOfBoundsException.
		return assetManager.isLoaded("voices/"+speech.values[0]+".wav", Sound.class);
	}

	/**
	 * Carga las voces de un speech
	 */
	public void loadSpecificVoiceAssets(Speech speech){

		try{

			//en todos los casos se cargan todas las voces del speech
			if(Speech.MALE_MISIONES.equals(speech) || Speech.MALE_CORDOBA.equals(speech) || Speech.FEMALE_CORDOBA.equals(speech) || Speech.FEMALE_MISIONES.equals(speech) ){

				// Both branches queue the same files, so every speech gets all its voices loaded.
				for(String voiceName : speech.values) 
					assetManager.load("voices/"+voiceName+".wav", Sound.class); 
			}else
				for(String voiceName : speech.values) 
					assetManager.load("voices/"+voiceName+".wav", Sound.class); 

		}catch(Exception ex){}

	} 

	/**
	 * Libera de memoria total las voces, SI, son livianas pero vamos a liberarlas
	 * @param speech
	 */
	public void unloadSpecificVoiceAssets(Speech speech){

		try{

			// Timing is only used for the log line below.
			long timeOne = System.currentTimeMillis();

			for(String voiceName : speech.values) 
				assetManager.unload("voices/"+voiceName+".wav"); 

			long timeTwo = System.currentTimeMillis();

			long diff = timeTwo - timeOne;

			LogUtil.i("Time unloading voices from "+speech.toString()+ ": " + diff);
		}catch(Exception ex){}
	}



	/*********************************************************************************
	 * IMAGES
	 **********************************************************************************/
	public Object getImage(String key){

		// Throws NullPointerException if called before loadGenericAssets or putImage has created
		// the cache.
		if(imagesCache.containsKey(key))
			return imagesCache.get(key);

		return null;
	}
	
	public void putImage(String key, Object image){

		if(imagesCache == null)
			imagesCache = new HashMap<String, Object>();
		
		imagesCache.put(key, image);
		
	}




	/**
	 * Carga las imagenes de las regiones en pixmap para saber en que region se hizo click 
	 */
	public void loadRegImages(){

		// Deferred to the render thread because building Pixmap data needs the GL context;
		// areRegLoaded stays false until the runnable executes.
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				// Keeps CPU-side pixel data for the regions map so a click can be tested against
				// region pixels.
				putImage("region_atlas", new PixmapTextureAtlas(Gdx.files.internal("gfx/"+Tools.getDefFolder()+"regions.png") , Gdx.files.internal("gfx/"+Tools.getDefFolder()+"regions.txt")));
			}
		});

	}




	/**
	 * Devuelve si las imagenes en pixel fueron cargadas o no
	 */
	public boolean areRegLoaded(){
		// Returns false until the posted runnable in loadRegImages has run.
		return imagesCache.get("region_atlas") != null;

	}


	public void disposeImages(){
		// Disposes the entries but leaves them in the map, so later getImage calls return disposed
		// objects.
		for(String key : imagesCache.keySet()){

			Object obj = imagesCache.get(key);
			if(obj instanceof Pixmap)
				((Pixmap)obj).dispose();
			else if(obj instanceof PixmapTextureAtlas)
				((PixmapTextureAtlas)obj).dispose();
			
		}
	}

	/**
	 * Busca un cualquier region como region, mejor dicho devuelve una region de cualquier atlas
	 * Si no la encuentra la devuelve null.
	 * @param regionName
	 * @return
	 */
	public TextureAtlas.AtlasRegion findRegion(String regionName){

		TextureAtlas.AtlasRegion region = null;

		// Atlases are searched in the AssetManager's name order and the first match wins, so
		// duplicate region names resolve to whichever atlas comes first.
		for (String asset : assetManager.getAssetNames()) {

			if (assetManager.getAssetType(asset) != TextureAtlas.class) {
				continue;
			}

			TextureAtlas atlas = assetManager.get(asset, TextureAtlas.class);

			region = atlas.findRegion(regionName);

			if(region != null)
				return region;

		}

		return null;
	}


	public Array<TextureAtlas.AtlasRegion> findRegions(String regionName){

		for (String asset : assetManager.getAssetNames()) {

			if (assetManager.getAssetType(asset) != TextureAtlas.class) {
				continue;
			}

			TextureAtlas atlas = assetManager.get(asset, TextureAtlas.class);

			Array<TextureAtlas.AtlasRegion> regions = atlas.findRegions(regionName);

			// An empty result from one atlas moves on to the next; null means no loaded atlas has
			// the name.
			if(regions.size>0)
				return regions;

		}

		return null;

	}

	public void dispose(){
		assetManager.dispose();
	}
	
	/**
	 * The manager is cleared through getInstance() before being nulled, so this instance is
	 * unusable afterwards and getInstance builds a new one.
	 */
	public void clear(){
		getInstance().assetManager.clear();
		assetManager = null;
		AssetsHandler.instance = null;
	}

	public TextureAtlas getTextureAtlas(String atlas) {

		// The atlas argument must include the .txt extension, for example "gameplay.txt".
		return assetManager.get("gfx/"+Tools.getDefFolder()+atlas, TextureAtlas.class); 

	}
}
