/*
 * Adapter for CrowdManager.CrowdManagerListener that gives six callbacks empty bodies, so a
 * subclass overrides only the create, update, delete or query-all results it cares about and
 * ignores the rest. Each callback receives the crowd address where it applies and a
 * CrowdManagerException argument.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public abstract class AbstractCrowdManagerListener implements CrowdManager.CrowdManagerListener {

    @Override
    public void onCreateCrowdResultReceived(String crowdAddress, CrowdManager.CrowdManagerException exception) {
    }

    @Override
    public void onCrowdUpdated(String crowdAddress, CrowdManager.CrowdManagerException exception) {
    }

    @Override
    public void onCrowdsQueryAllCompleted(CrowdManager.CrowdManagerException exception) {
    }

    @Override
    public void onDeleteCrowdResultReceived(String crowdAddress, CrowdManager.CrowdManagerException exception) {
    }

    @Override
    public void onCrowdDeleted(String crowdAddress, CrowdManager.CrowdManagerException exception) {
    }

    @Override
    public void onCrowdCreated(String crowdAddress, CrowdManager.CrowdManagerException exception) {
    }
}
