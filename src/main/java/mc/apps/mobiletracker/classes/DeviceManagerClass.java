/*
 * Keeps every registered device in one main list, plus two sub-lists for devices flagged active
 * and imported, and answers lookups over them. The sub-lists are filled from the flags at
 * registration time. The list getters return the internal lists themselves, so callers see later
 * changes and can alter them.
 */
package mc.apps.mobiletracker.classes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceManagerClass {

	private List<DeviceClass> _devices = new ArrayList<DeviceClass>();
	private List<DeviceClass> _actives = new ArrayList<DeviceClass>();
	private List<DeviceClass> _imported = new ArrayList<DeviceClass>();
	
	public void registerDevice(DeviceClass device) {
		_devices.add(device);
		// Membership is decided here, so changing a device's active or imported flag later does
		// not move it between lists.
		if (device.isActive())
			_actives.add(device);
		if (device.isImported())
			_imported.add(device);		

	}

	public void removeDevice(DeviceClass device) {
		_devices.remove(device);
		// Removal checks the flags as they are now, so a device whose flag changed after
		// registration can stay in a sub-list.
		if (device.isActive())
			_actives.remove(device);
		if (device.isImported())
			_imported.remove(device);		

	}

	public DeviceClass deviceById(int deviceid) {
		DeviceClass returnDevice;

		for (int i=0; i < _devices.size();i++) {
			returnDevice = _devices.get(i);
			if (returnDevice.getId() == deviceid)
				return returnDevice;
		}
		return null;
	}

	/**
	 * The devices stay in the main list and in the active list.
	 */
	public void clearImported() {
		_imported.clear();
	}
	
	public void clear() {
		_devices.clear();
		_actives.clear();
		_imported.clear();
	}
	
	/**
	 * Scans the main list by the current flag, so its answer can disagree with activeList.
	 */
	public DeviceClass active() {
		DeviceClass returnDevice;

		for (int i=0; i < _devices.size();i++) {
			returnDevice = _devices.get(i);
			if (returnDevice.isActive())
				return returnDevice;
		}
		return null;
	}

	public List<DeviceClass> activeList() {
		return _actives;	

	}

	public List<DeviceClass> deviceList() {
		return _devices;	

	}
	
	public List<DeviceClass> importedList() {
		return _imported;	

	}

	public List<DeviceClass> inactiveList() {
		DeviceClass lDevice;
		List<DeviceClass> _retList = new ArrayList<DeviceClass>();
		for (int i = 0; i < _devices.size(); i++) {
			lDevice = _devices.get(i);
			if (!lDevice.isActive()) {
				_retList.add(lDevice);
			}
		}
		return _retList;
	}

	/**
	 * Adds only to the main list, whatever the devices' flags are.
	 */
	public void addList(List<DeviceClass> inList) {
		DeviceClass lDevice;
		for (int i = 0; i < inList.size(); i++) {
			lDevice = inList.get(i);
			_devices.add(lDevice);
		}
	}

	public int size() {
		return _devices.size();
	}

	public void frameAll(boolean state) {
		DeviceClass _device;
		
		for(Iterator<DeviceClass> iterDevices = _devices.iterator(); iterDevices.hasNext(); ) {
			_device = iterDevices.next();
			_device.setFrame(state);
		}
	}
	
}
