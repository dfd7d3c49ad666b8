/*
 * Keeps the one shared list of loaded resources and forwards their events to its own listeners. On
 * load it subscribes to each resource, and on unload it unsubscribes. It re-dispatches every
 * resource event it receives, so a listener can subscribe once here instead of on each resource.
 * It also follows the program's project lifecycle: when a project starts it records the current
 * project. When the project ends it requests an immediate session save, forgets the project and
 * unloads every resource. Session saves go through one lazily built DelayedExecutor that runs
 * SaveProjectSession, which reads the session and project fields at the moment it runs.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.ui.common.event.EventSupport;
import com.cysalix.rflow.ui.common.util.DelayedExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * リソースを管理するシングルトンクラスです。
 * 
 */
public class ResourceManager implements RflowEventHandler, ResourceEventHandler {

	/** ロガーです。 */
	private static final Logger LOGGER = Logger.getLogger(ResourceManager.class.getName());

	/** このクラスのインスタンスです。 */
	private static final ResourceManager instance = new ResourceManager();

	/** イベントサポートです。 */
	private EventSupport<ResourceEvent, ResourceEventHandler> eventSupport = new EventSupport<ResourceEvent, ResourceEventHandler>();

	/** リソースのリストです。 */
	private List<Resource> resources = new ArrayList<Resource>();

	/** プロジェクトセッションです。 */
	private ProjectSession projectSession;

	/** プロジェクトセッションの保存を委譲するエグゼキュータです。 */
	private DelayedExecutor saveProjectSessionExecutor;

	/** 現在のプロジェクトです。 */
	private Project currentProject;

	/**
	 * シングルトンのためコンストラクタは非公開です。
	 */
	private ResourceManager() {
		// リスナを登録します。
		Rflow.getInstance().addRflowEventHandler(this);
	}

	/**
	 * このクラスのインスタンスを返します。
	 * 
	 * @return このクラスのインスタンスです。
	 */
	public static ResourceManager getInstance() {
		// The instance is built when the class initialises, and its constructor registers with
		// Rflow then, so Rflow.getInstance must already work the first time this class is touched.
		return instance;
	}

	/**
	 * リソースをロードします。
	 * 
	 * @param resource
	 *            リソースです。
	 */
	public void load(Resource resource) {
		// A resource already in the list, compared with equals, is ignored, so its handler is not
		// added a second time and LOAD is not fired again.
		if (resources.contains(resource)) {
			return;
		}

		// ロードします。
		resources.add(resource);
		// The manager subscribes before resourceLoad and the LOAD dispatch, so LOAD reaches the
		// manager's own listeners through resourceStateChanged.
		resource.addResourceEventHandler(this);
		resource.resourceLoad();
		resource.dispatchResourceEvent(ResourceEvent.LOAD);
	}

	/**
	 * リソースをアンロードします。
	 * 
	 * @param resource
	 *            リソース
	 */
	public void unload(Resource resource) {
		if (resources.contains(resource) == false) {
			return;
		}

		// アンロードします。
		resources.remove(resource);
		// UNLOAD is dispatched before the handler is removed; in the other order the manager's
		// listeners would never see UNLOAD.
		resource.resourceUnload(Rflow.project().isNewProjectSaveMode());
		resource.dispatchResourceEvent(ResourceEvent.UNLOAD);
		resource.removeResourceEventHandler(this);
	}

	/**
	 * ロードされたリソースを返します。
	 * 
	 * @return ロードされたリソースです。
	 */
	public List<Resource> getResources() {
		// A copy is returned, so callers can iterate while load or unload change the live list.
		return new ArrayList<Resource>(resources);
	}

	/**
	 * ロードされたリソースのうちMVC-Flowのモデルのみを取得します。
	 * 
	 * @return ロードされたリソースのうちMVC-Flowのモデルのみのリストです。
	 */
	public List<FlowModel> getFlowModels() {
		List<FlowModel> models = new ArrayList<FlowModel>();
		for (Resource resource : resources) {
			// Keeps load order, and gives an empty list when no FlowModel is loaded.
			if (resource instanceof FlowModel) {
				models.add((FlowModel) resource);
			}
		}

		return models;
	}

	/**
	 * プロジェクトセッションを返します。
	 * 
	 * @return プロジェクトセッションです。
	 */
	public ProjectSession getProjectSession() {
		return projectSession;
	}

	/**
	 * プロジェクトセッションを保存を行います。
	 * 
	 */
	private class SaveProjectSession implements Runnable {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			try {
				// The fields are read when the task runs, not when it was requested. A session
				// replaced or cleared in between changes what is saved, and nothing is saved if
				// either field is null.
				if (projectSession != null && currentProject != null) {
					projectSession.save(currentProject);
				}

			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Failed to save project session", e);
			}
		}

	}

	/**
	 * プロジェクトセッションを設定します。
	 * 
	 * @param projectSesion
	 *            プロジェクトセッションです。
	 */
	public void setProjectSession(ProjectSession projectSesion) {
		// Without an open project the session is only stored and no save is requested.
		this.projectSession = projectSesion;
		if (currentProject != null) {
			// 設定が変更されたことを反映します。
			saveProjectSession(false);
		}
	}

	/**
	 * プロジェクトセッションを削除します。
	 */
	public void clearProjectSession() {
		// If either field is null nothing happens, and the current session reference is kept.
		if (projectSession != null && currentProject != null) {
			projectSession.clear(currentProject);
			projectSession = null;
		}
	}

	/**
	 * プロジェクトセッションを保存します。
	 * 
	 * @param immediate
	 *            保存を即時に要求するかどうかです。
	 */
	private void saveProjectSession(boolean immediate) {
		// エグゼキュータが未作成の場合は作成します。
		if (saveProjectSessionExecutor == null) {
			// Built on the first request and reused afterwards, so every save request goes through
			// this one executor.
			saveProjectSessionExecutor = new DelayedExecutor(new SaveProjectSession(), 1000);
		}

		// 要求を委譲します。
		saveProjectSessionExecutor.requestAction(immediate);
	}

	/**
	 * プロジェクトセッションを読み込みます。
	 * 
	 */
	private void loadProjectSession() {
		// After an IOException the field is set to null, so later saves skip the session.
		if (currentProject == null) {
			return;
		}

		try {
			// セッションファイルを読み込みます。
			projectSession = ProjectSession.load(currentProject);

			// メインビューにセッションを適用します。
			Rflow.mainView().loadProjectSession(projectSession, null);

		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Failed to load project session", e);

			// セッションをクリアします。
			projectSession = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rflowWillShutdown() {
		// NOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rflowProjectDidStart() {
		// 現在のプロジェクトを設定します。
		currentProject = Rflow.project();

		// The session is loaded by FileEditManager.loadProjectSession from Rflow.loadProject
		// (it follows Settings.RESTORE_SESSION and the restore argument).
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rflowProjectWillEnd() {
		// セッション保存を行います。
		saveProjectSession(true);

		// 現在のプロジェクトを解除します。
		currentProject = null;

		// ロードされたリソースの全てをアンロードします。
		for (Resource resource : getResources()) {
			// Iterating the copy from getResources avoids a ConcurrentModificationException while
			// unload removes entries; currentProject is already null by this point.
			unload(resource);
		}
	}

	/**
	 * リスナを追加します。
	 * 
	 * @param eventHandler
	 *            イベントを受け取るリスナです。
	 */
	public void addEventHandler(ResourceEventHandler eventHandler) {
		eventSupport.addEventHandler(eventHandler);
	}

	/**
	 * リスナを削除します。
	 * 
	 * @param eventHandler
	 *            イベントを受け取るリスナです。
	 */
	public void removeEventHandler(ResourceEventHandler eventHandler) {
		eventSupport.removeEventHandler(eventHandler);
	}

	/**
	 * イベントをディスパッチします。
	 * 
	 * @param event
	 *            ディスパッチするイベントです。
	 */
	public void dispatchEvent(ResourceEvent event) {
		eventSupport.dispatchEvent(event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resourceStateChanged(ResourceEvent event) {
		// Events arrive from each loaded resource and are passed on unchanged.
		dispatchEvent(event);
	}

}
